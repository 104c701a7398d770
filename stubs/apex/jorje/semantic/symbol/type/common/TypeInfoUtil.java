// Stand-in for the Apex compiler's API: type helpers.
package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.TypeInfo;

public final class TypeInfoUtil {
  private TypeInfoUtil() {}
  public static boolean isTopLevel(TypeInfo type) { return type.getEnclosingType() == null; }
  public static boolean isInnerType(TypeInfo type) { return type.getEnclosingType() != null; }
}
