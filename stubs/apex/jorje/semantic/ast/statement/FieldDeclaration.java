// Stand-in for the Apex compiler's API: a declared field or a property's type; children: its name's VariableExpression, the initializer.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class FieldDeclaration extends AstNode {
  private final TypeRef typeNameUsed;
  private final FieldInfo fieldInfo;

  public FieldDeclaration(Location loc, TypeRef typeNameUsed, FieldInfo fieldInfo) {
    super(loc);
    this.typeNameUsed = typeNameUsed;
    this.fieldInfo = fieldInfo;
  }

  public TypeRef getTypeNameUsed() { return typeNameUsed; }
  public TypeInfo getTypeInfoUsed() { return fieldInfo.getType(); }
  public FieldInfo getFieldInfo() { return fieldInfo; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
