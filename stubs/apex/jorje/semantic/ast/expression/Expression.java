// Stand-in for the Apex compiler's API: an expression; used as is for any expression without a class of its own.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class Expression extends AstNode {
  private final TypeInfo expressionType;

  public Expression(Location loc, TypeInfo expressionType) {
    super(loc);
    this.expressionType = expressionType;
  }

  public TypeInfo getExpressionType() { return expressionType; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
