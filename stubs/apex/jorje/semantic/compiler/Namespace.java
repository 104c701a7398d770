// Stand-in for the Apex compiler's API: a namespace ("" when none).
package apex.jorje.semantic.compiler;

public final class Namespace {
  private final String global;

  Namespace(String global) { this.global = global; }

  public String getGlobal() { return global; }

  @Override
  public boolean equals(Object o) { return o instanceof Namespace && ((Namespace) o).global.equalsIgnoreCase(global); }

  @Override
  public int hashCode() { return global.toLowerCase().hashCode(); }

  @Override
  public String toString() { return global; }
}
