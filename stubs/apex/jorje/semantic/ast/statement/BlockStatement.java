// Stand-in for the Apex compiler's API: a block { ... }.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.visitor.AstVisitor;

public class BlockStatement extends Statement {
  public BlockStatement(Location loc) {
    super(loc);
  }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
