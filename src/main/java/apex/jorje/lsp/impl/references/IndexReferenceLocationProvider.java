/*
 * Writes reference records for a scanned file and answers find-references queries from them.
 * References match only by the symbol-name strings built in ReferenceInfo, so a type or member
 * query is one exact-name lookup. An instance method is also searched under its name rebuilt with
 * every indexed ancestor and descendant as the defining type. That way calls made through a super
 * type or a subtype are found as well. Writes run under the write lock and reads under the read
 * lock.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexReference;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NullProgressMonitor;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/** Stores references as ApexReference nodes and finds them by {@link ReferenceInfo} symbol name. */
@Singleton
public class IndexReferenceLocationProvider implements ReferenceLocationProvider {

  @Inject
  public IndexReferenceLocationProvider() {}

  @Override
  public void createNdReferences(ApexResourceFile resourceFile, List<ReferenceInfo> referenceInfos, Nd nd) {
    // Writing takes the exclusive lock, and the finally releases it even if creating a node
    // throws.
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      for (ReferenceInfo info : referenceInfos) {
        apex.jorje.data.Location loc = info.getLocation();
        // Infos with no symbol name, which covers locals and parameters, or with no location are
        // skipped. Each kept info becomes an ApexReference child of the file and is deleted with
        // it.
        if (info.getSymbolName() != null && loc != null) {
          new ApexReference(nd, resourceFile, info.getSymbolName(),
              loc.getLine(), loc.getColumn(), loc.getStartIndex(), loc.getEndIndex());
        }
      }
    } finally {
      nd.releaseWriteLock();
    }
  }

  @Override
  public List<Location> getReferenceLocations(ApexIndex apexIndex, TypeInfo type) {
    // A null symbol name becomes empty, which getLocations skips, so the result is an empty list.
    return getLocations(apexIndex, List.of(nullToEmpty(ReferenceInfo.symbolName(type))));
  }

  @Override
  public List<Location> getReferenceLocations(ApexIndex apexIndex, Member member) {
    return getLocations(apexIndex, List.of(nullToEmpty(ReferenceInfo.symbolName(member))));
  }

  @Override
  public List<Location> getInstanceMethodLocations(
      Provider<ApexIndex> apexIndexProvider, ApexCompilerService compilerService, MethodInfo method) {
    ApexIndex apexIndex = apexIndexProvider.get();
    // The linked set keeps the method's own name first and drops names that repeat.
    Set<String> symbolNames = new LinkedHashSet<>();
    symbolNames.add(nullToEmpty(ReferenceInfo.symbolName(method)));
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      // The lookup is exact on the defining type's Apex name; if that type is not indexed, only
      // the method's own name is searched.
      ApexTypeId typeId = apexIndex.findExactTypeId(method.getDefiningType().getApexName());
      if (typeId != null) {
        Set<ApexTypeId> related = new LinkedHashSet<>();
        // For B extends A and C extends B, a method m() on B is also searched as a#m() and c#m().
        addAncestors(typeId, related);
        addDescendants(typeId, related, new HashSet<>());
        for (ApexTypeId id : related) {
          symbolNames.add(ReferenceInfo.methodSymbolName(id.getApexName().getString(), method));
        }
      }
    }
    // getLocations takes its own read lock after this one is released.
    return getLocations(apexIndex, symbolNames);
  }

  /** The super types and the interfaces, of the type and of each of them. */
  private static void addAncestors(ApexTypeId typeId, Set<ApexTypeId> result) {
    // The parent may be null, for a type with no super type or one no indexed type declares; nulls
    // are skipped below.
    List<ApexTypeId> ancestors = new ArrayList<>();
    ancestors.add(typeId.getParent());
    if (typeId.getType() != null) {
      typeId.getType().getInterfaces().forEach(junction -> ancestors.add(junction.getInterface()));
    }
    for (ApexTypeId ancestor : ancestors) {
      // add returns false for an id already collected, which stops recursion on repeated or cyclic
      // ancestry.
      if (ancestor != null && result.add(ancestor)) {
        addAncestors(ancestor, result);
      }
    }
  }

  private static void addDescendants(ApexTypeId typeId, Set<ApexTypeId> result, Set<ApexTypeId> visited) {
    // A separate visited set is used because result already holds the ancestors, and a child found
    // there must still be expanded.
    if (visited.add(typeId)) {
      for (ApexTypeId child : typeId.getChildren()) {
        result.add(child);
        addDescendants(child, result, visited);
      }
    }
  }

  private static List<Location> getLocations(ApexIndex apexIndex, Iterable<String> symbolNames) {
    // A location found under two symbol names is kept once, in first-found order.
    Set<Location> locations = new LinkedHashSet<>();
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      for (String symbolName : symbolNames) {
        if (symbolName.isEmpty()) {
          continue;
        }
        for (ApexReference ref : apexIndex.findReferencesBySymbolName(symbolName)) {
          // The stored line and column are one above LSP's 0-based positions, so both drop by one.
          int line = ref.getLine() - 1;
          int column = ref.getColumn() - 1;
          locations.add(new Location(
              ref.getResourceFile().getFilename().getString(),
              new Range(new Position(line, column),
                  new Position(line, column + ref.getEndIndex() - ref.getStartIndex()))));
        }
      }
    }
    return new ArrayList<>(locations);
  }

  private static String nullToEmpty(@Nullable String s) {
    return s == null ? "" : s;
  }
}
