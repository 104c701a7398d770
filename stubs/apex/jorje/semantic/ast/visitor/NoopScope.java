// Stand-in for the Apex compiler's API: a scope that holds nothing.
package apex.jorje.semantic.ast.visitor;

public final class NoopScope {
  private static final NoopScope INSTANCE = new NoopScope();

  private NoopScope() {}
  public static NoopScope get() { return INSTANCE; }
}
