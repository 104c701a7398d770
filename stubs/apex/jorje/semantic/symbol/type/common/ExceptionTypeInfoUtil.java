// Stand-in for the Apex compiler's API: a type is an exception when it or an ancestor is Exception.
package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.HashSet;
import java.util.Set;

public final class ExceptionTypeInfoUtil {
  private ExceptionTypeInfoUtil() {}

  public static boolean isException(TypeInfo type) {
    Set<TypeInfo> seen = new HashSet<>();
    for (TypeInfo t = type; t != null && seen.add(t); t = t.parents().superType()) {
      if (t.getApexName().equalsIgnoreCase("Exception") || t.getApexName().equalsIgnoreCase("System.Exception")) return true;
    }
    return false;
  }
}
