// Stand-in for the Apex compiler's API: a declared local (also a for-each variable); children: its name's VariableExpression, the initializer.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class VariableDeclaration extends AstNode {
  private final TypeRef typeNameUsed;
  private final LocalInfo localInfo;

  public VariableDeclaration(Location loc, TypeRef typeNameUsed, LocalInfo localInfo) {
    super(loc);
    this.typeNameUsed = typeNameUsed;
    this.localInfo = localInfo;
  }

  public TypeRef getTypeNameUsed() { return typeNameUsed; }
  public TypeInfo getTypeInfoUsed() { return localInfo.getType(); }
  public LocalInfo getLocalInfo() { return localInfo; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
