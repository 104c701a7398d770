// Stand-in for the Apex compiler's API: makes namespaces.
package apex.jorje.semantic.compiler;

public final class Namespaces {
  private Namespaces() {}
  public static Namespace create(String name) { return new Namespace(name == null ? "" : name); }
}
