// Stand-in for the Apex compiler's API: base of the syntax tree nodes.
package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import java.util.ArrayList;
import java.util.List;

public abstract class AstNode {
  private final Location loc;
  private final List<AstNode> children = new ArrayList<>();

  protected AstNode(Location loc) {
    this.loc = loc;
  }

  public Location getLoc() {
    return loc;
  }

  public List<AstNode> getChildren() {
    return children;
  }

  public <T> void traverse(AstVisitor<T> visitor, T scope) {
    if (accept(visitor, scope)) {
      for (AstNode child : children) {
        child.traverse(visitor, scope);
      }
    }
    acceptEnd(visitor, scope);
  }

  protected abstract <T> boolean accept(AstVisitor<T> v, T scope);

  protected abstract <T> void acceptEnd(AstVisitor<T> v, T scope);
}
