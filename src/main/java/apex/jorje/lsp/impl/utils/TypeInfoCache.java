/*
 * Holds the prelude's built-in types in a static concurrent map keyed by lower-cased Apex name.
 * Registering the same name again replaces the earlier type, and lookups lower-case their
 * argument, so case never matters.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The built-in types the prelude registers, by Apex name ignoring case. */
public final class TypeInfoCache {
  private static final Map<String, TypeInfo> BUILT_INS = new ConcurrentHashMap<>();

  private TypeInfoCache() {}

  public static void addBuiltInTypeInfo(TypeInfo typeInfo) {
    BUILT_INS.put(typeInfo.getApexName().toLowerCase(), typeInfo);
  }

  @Nullable
  public static TypeInfo getTypeInfo(String apexName) {
    return BUILT_INS.get(apexName.toLowerCase());
  }
}
