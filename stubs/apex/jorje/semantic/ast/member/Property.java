// Stand-in for the Apex compiler's API: a property; its location is the name, accessor bodies are children.
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;

public class Property extends AstNode {
  private final FieldInfo fieldInfo;

  public Property(Location loc, FieldInfo fieldInfo) {
    super(loc);
    this.fieldInfo = fieldInfo;
  }

  public FieldInfo getFieldInfo() { return fieldInfo; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
