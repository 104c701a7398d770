// Stand-in for the Apex compiler's API: type name helpers.
package apex.jorje.semantic.symbol.type.naming;

public final class TypeNameUtil {
  private TypeNameUtil() {}
  public static boolean isException(String name) { return name.toLowerCase().endsWith("exception"); }
}
