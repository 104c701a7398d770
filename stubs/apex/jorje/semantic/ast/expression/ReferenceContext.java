// Stand-in for the Apex compiler's API: the context of a name or call: getContext() / previous is NONE when unqualified.
package apex.jorje.semantic.ast.expression;

public final class ReferenceContext {
  public final IdentifierContext previous;

  public ReferenceContext(IdentifierContext previous) { this.previous = previous; }
  public IdentifierContext getContext() { return previous; }
}
