// Stand-in for the Apex compiler's API: (Foo) x.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class CastExpression extends Expression {
  private final TypeRef typeRef;

  public CastExpression(Location loc, TypeRef typeRef, TypeInfo castType) {
    super(loc, castType);
    this.typeRef = typeRef;
  }

  public TypeRef getTypeRef() { return typeRef; }
  public TypeInfo getCastType() { return getExpressionType(); }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
