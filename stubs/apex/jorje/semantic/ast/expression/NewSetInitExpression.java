// Stand-in for the Apex compiler's API: new Set<T>().
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class NewSetInitExpression extends NewCollectionExpression {
  public NewSetInitExpression(Location loc, TypeRef typeRef, TypeInfo type) {
    super(loc, typeRef, type);
  }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
