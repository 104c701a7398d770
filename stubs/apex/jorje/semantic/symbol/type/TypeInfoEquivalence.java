// Stand-in for the Apex compiler's API: two types are equivalent when their Apex names match ignoring case.
package apex.jorje.semantic.symbol.type;

public final class TypeInfoEquivalence {
  private TypeInfoEquivalence() {}

  public static boolean isEquivalent(TypeInfo a, TypeInfo b) {
    return a == b || a != null && b != null && a.getApexName().equalsIgnoreCase(b.getApexName());
  }
}
