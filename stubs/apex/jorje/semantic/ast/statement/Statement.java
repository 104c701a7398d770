// Stand-in for the Apex compiler's API: any statement without a class of its own (its location is where it starts); children are its parts.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;

public class Statement extends AstNode {
  public Statement(Location loc) {
    super(loc);
  }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
