package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * The compiler's lookup of types outside the compile batch: built-ins registered by the prelude,
 * then the index. Types read from the index are cached by lower-case Apex name; a type is cached
 * before its members are filled, so types that refer to each other resolve to the same instances.
 */
@Singleton
public class IndexCachingSymbolProvider implements CachingSymbolProvider {
  private final Provider<ApexIndex> apexIndexProvider;
  private final Map<String, TypeInfo> cache = new ConcurrentHashMap<>();

  @Inject
  public IndexCachingSymbolProvider(Provider<ApexIndex> apexIndexProvider) {
    this.apexIndexProvider = apexIndexProvider;
  }

  @Nullable
  @Override
  public TypeInfo find(StandardSymbolResolver symbols, String apexName) {
    // All lookups key on lower case, so Foo and foo share one entry.
    String key = apexName.toLowerCase();
    // Built-in types take precedence over types cached from the index.
    TypeInfo found = TypeInfoCache.getTypeInfo(key);
    if (found == null) {
      found = cache.get(key);
    }
    if (found != null) {
      return found;
    }
    ApexIndex apexIndex = apexIndexProvider.get();
    // The read lock is released by try-with-resources, including when the type is absent.
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      ApexTypeId typeId = findTypeId(apexIndex, apexName);
      // Misses are not cached, so an absent type is looked up in the index again on every call.
      if (typeId == null) {
        return null;
      }
      VirtualStandardTypeInfo.Builder builder =
          new VirtualStandardTypeInfo.Builder(symbols, apexIndexProvider).setApexTypeId(typeId);
      VirtualStandardTypeInfo type = builder.build();
      // Cached before resolve fills in the members, so recursive lookups made during resolve find
      // this instance. If another thread cached first, its instance is returned and this one is
      // dropped.
      TypeInfo existing = cache.putIfAbsent(key, type);
      return existing != null ? existing : builder.resolve(type);
    }
  }

  /** Exact match first; the index's exact search is case-sensitive, so then a prefix search filtered ignoring case. */
  @Nullable
  private static ApexTypeId findTypeId(ApexIndex apexIndex, String apexName) {
    ApexTypeId typeId = apexIndex.findExactTypeId(apexName);
    // An id without a type counts as not found.
    if (typeId != null && typeId.getType() != null) {
      return typeId;
    }
    return apexIndex.fuzzyFindTypeIds(apexName).stream()
        .filter(id -> id.getType() != null && id.getApexName().getString().equalsIgnoreCase(apexName))
        .findFirst()
        .orElse(null);
  }

  @Override
  public void invalidate(String lowerCaseApexName) {
    // Lower-cased again, so a caller passing mixed case still removes the entry.
    cache.remove(lowerCaseApexName.toLowerCase());
  }

  @Override
  public void invalidateAll() {
    // Built-ins held in TypeInfoCache are not affected.
    cache.clear();
  }
}
