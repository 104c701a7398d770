// Stand-in for the Apex compiler's API: string helpers.
package apex.common.base;

public final class MoreStrings {
  private MoreStrings() {}

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
