// Stand-in for the Apex compiler's API: a scope holding one boolean result.
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

public final class BooleanScope {
  private boolean value;

  public BooleanScope(boolean value) { this.value = value; }

  public static boolean evaluate(AstNode node, AstVisitor<BooleanScope> visitor, boolean initial) {
    BooleanScope scope = new BooleanScope(initial);
    node.traverse(visitor, scope);
    return scope.value;
  }

  public void setValue(boolean value) { this.value = value; }
}
