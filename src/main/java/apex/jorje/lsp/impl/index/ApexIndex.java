/*
 * Wraps an Nd database file holding indexed Apex files, types, references and related nodes, and
 * answers lookups over it. The static block declares searchable indexes on the root struct: files
 * by name, types by Apex name, bytecode name and namespace, and references by target symbol. Each
 * of these is read at the instance's root address. The injected constructor opens the database
 * under the workspace root and uses the data area offset as that address. The finders differ only
 * in which index they use, their case and prefix options, and how matches are ranked.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.index.node.ApexClassInterfaceJunction;
import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexReference;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTreeNode;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.Namespace;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.NdNodeTypeRegistry;
import org.eclipse.jdt.internal.core.nd.db.ChunkCache;
import org.eclipse.jdt.internal.core.nd.db.Database;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchIndex;
import org.eclipse.jdt.internal.core.nd.field.StructDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexIndex {
  public static final String INDEX_FILENAME = "apex.db";
  public static final FieldSearchIndex<ApexResourceFile> FILES;
  public static final FieldSearchIndex<ApexTypeId> TYPES_BY_APEX_NAME;
  public static final FieldSearchIndex<ApexTypeId> TYPES_BY_BYTECODE_NAME;
  public static final FieldSearchIndex<ApexTypeId> NAMESPACES;
  public static final FieldSearchIndex<ApexReference> REFERENCES_BY_TARGET_SYMBOL;
  private static final StructDef<ApexIndex> type;
  /**
   * Minimum, maximum and current version are the same value, so the supported range holds one
   * version only.
   */
  private static final int CURRENT_VERSION = Nd.version(42, 7);
  private static final int MAX_SUPPORTED_VERSION = Nd.version(42, 7);
  private static final int MIN_SUPPORTED_VERSION = Nd.version(42, 7);
  private static final Logger logger = LoggerFactory.getLogger(ApexIndex.class);
  /**
   * Static, so every instance guards its globalNd field with the same lock.
   */
  private static final Object ndMutex = new Object();
  private static final BestResourceFile bestResourceFile = new BestResourceFile();
  private final Nd nd;
  private final long address;
  /**
   * Ranks by how short the Apex name is: 500 divided by the length, truncated, e.g. length 5 gives
   * 100 and length 20 gives 25. Names over 500 characters all rank 0, and an empty name divides to
   * Infinity, which the cast turns into Long.MAX_VALUE.
   */
  private final FieldSearchIndex.IResultRank shortestNameMatch =
      (candidateNd, candidateAddress) ->
          (long) (500.0F / ApexTypeId.APEX_NAME.get(candidateNd, candidateAddress).length());
  private Provider<ServerSetup> rootPathProvider;
  private Nd globalNd;

  static {
    type = StructDef.<ApexIndex>create(ApexIndex.class);
    FILES = FieldSearchIndex.create(type, ApexResourceFile.FILENAME);
    TYPES_BY_APEX_NAME = FieldSearchIndex.create(type, ApexTypeId.APEX_NAME);
    TYPES_BY_BYTECODE_NAME = FieldSearchIndex.create(type, ApexTypeId.BYTECODE_NAME);
    NAMESPACES = FieldSearchIndex.create(type, ApexTypeId.APEX_NAMESPACE);
    REFERENCES_BY_TARGET_SYMBOL = FieldSearchIndex.create(type, ApexReference.SYMBOL_NAME);
    // done() fixes the struct layout, so every index must be created before this call.
    type.done();

    //  ensure this index uses the normal 4k chunk size
    assert type.getFactory().getRecordSize() <= Database.CHUNK_SIZE;
  }

  /**
   * Wraps an existing database at the given root address without resolving any file location.
   */
  public ApexIndex(Nd nd, long address) {
    this.nd = nd;
    this.address = address;
  }

  @Inject
  ApexIndex(Provider<ServerSetup> rootPathProvider) {
    this.rootPathProvider = rootPathProvider;
    // rootPathProvider must be assigned first, because opening the database resolves the file path
    // through it.
    this.nd = this.getGlobalNd();
    this.address = Database.DATA_AREA_OFFSET;
  }

  private static Nd createNd(File databaseFile, ChunkCache chunkCache) {
    return new Nd(
        databaseFile,
        chunkCache,
        createTypeRegistry(),
        MIN_SUPPORTED_VERSION,
        MAX_SUPPORTED_VERSION,
        CURRENT_VERSION);
  }

  /**
   * Each node type's factory is registered under its own numeric id; the ids run 1 to 9, then 16.
   */
  private static NdNodeTypeRegistry<NdNode> createTypeRegistry() {
    NdNodeTypeRegistry<NdNode> registry = new NdNodeTypeRegistry<>();
    registry.register(1, ApexField.type.getFactory());
    registry.register(2, ApexMethod.type.getFactory());
    registry.register(3, ApexMethodParameter.type.getFactory());
    registry.register(4, ApexResourceFile.type.getFactory());
    registry.register(5, ApexTreeNode.type.getFactory());
    registry.register(6, ApexType.type.getFactory());
    registry.register(7, ApexTypeId.type.getFactory());
    registry.register(8, SObjectField.type.getFactory());
    registry.register(9, ApexReference.type.getFactory());
    registry.register(16, ApexClassInterfaceJunction.type.getFactory());
    return registry;
  }

  public Nd getNd() {
    return this.nd;
  }

  /**
   * Among matching files, BestResourceFile ranks by TIME_LAST_SCANNED, so the most recently
   * scanned entry is preferred.
   */
  public ApexResourceFile getResourceFile(String location) {
    return FILES.findBest(
        this.nd,
        this.address,
        FieldSearchIndex.SearchCriteria.create(location),
        bestResourceFile);
  }

  private File getDBFile() {
    // The database is apex.db in the tools folder under the root path. The folder is created on
    // first use, and a failure is logged and rethrown unchecked, which also fails the injecting
    // constructor.
    String rootPath = this.rootPathProvider.get().getRootPath();
    Path folder = Paths.get(rootPath, ".sfdx", "tools");
    if (!Files.exists(folder)) {
      try {
        Files.createDirectories(folder);
      } catch (IOException ioe) {
        logger.error("Unable to create storage location", ioe);
        throw new RuntimeException(ioe);
      }
    }

    Path path = Paths.get(rootPath, ".sfdx", "tools", INDEX_FILENAME);
    return path.toFile();
  }

  private Nd getGlobalNd() {
    // The cached Nd is read under the lock. When it is absent, the database is opened outside the
    // lock and stored only if the field is still empty; whichever Nd ends up stored is returned,
    // so a later-opened one would be discarded.
    Nd localNd = null;
    synchronized (ndMutex) {
      localNd = this.globalNd;
    }

    if (localNd != null) {
      return localNd;
    } else {
      localNd = createNd(this.getDBFile(), ChunkCache.getSharedInstance());
      synchronized (ndMutex) {
        if (this.globalNd == null) {
          this.globalNd = localNd;
        }

        return this.globalNd;
      }
    }
  }

  public ApexTypeId getOrCreateApexTypeId(
      Namespace namespace, String apexName, String bytecodeName) {
    // An existing type with the same Apex name, matched case-insensitively, is returned as is,
    // ignoring the namespace and bytecode name passed in. Otherwise a new node is created in nd,
    // with the namespace set only when one is given.
    ApexTypeId existingTypeId = this.findExactTypeId(apexName);
    if (existingTypeId != null) {
      return existingTypeId;
    } else {
      ApexTypeId result = new ApexTypeId(this.nd, apexName, bytecodeName);
      if (null != namespace) {
        result.setApexNamespace(namespace.getGlobal());
      }

      return result;
    }
  }

  @Nullable
  public ApexTypeId findExactTypeId(String apexName) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false);
    // Every match ranks 1, so the ranking itself does not prefer one case-insensitive match over
    // another.
    return TYPES_BY_APEX_NAME.findBest(
        this.nd, this.address, searchCriteria, (rankNd, rankAddress) -> 1);
  }

  @Nullable
  public ApexTypeId fuzzyFindTypeId(String apexName) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);
    return TYPES_BY_APEX_NAME.findBest(this.nd, this.address, searchCriteria, this.shortestNameMatch);
  }

  public List<ApexTypeId> fuzzyFindTypeIds(String apexName) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);
    return TYPES_BY_APEX_NAME.findAll(this.nd, this.address, searchCriteria);
  }

  public List<ApexTypeId> findTypeIdsByNamespace(String namespace) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(namespace).matchCase(false).prefix(true);
    return NAMESPACES.findAll(this.nd, this.address, searchCriteria);
  }

  List<ApexResourceFile> fuzzyFindResourceFiles(String file) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(file).matchCase(false).prefix(true);
    return FILES.findAll(this.nd, this.address, searchCriteria);
  }

  public List<String> getUserFilesWithErrors() {
    return FILES.asList(this.nd, this.address).stream()
        .filter(
            f ->
                f.getNumberOfErrors() != 0
                    && f.getFilename().getString().startsWith("file:///"))
        .map(f -> f.getFilename().getString())
        .collect(Collectors.toList());
  }

  ApexResourceFile findResourceFile(String file) {
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(file).matchCase(false);
    return FILES.findBest(this.nd, this.address, searchCriteria, (rankNd, rankAddress) -> 1);
  }

  public List<ApexReference> findReferencesBySymbolName(String symbolName) {
    // prefix(false) restricts results to whole-name matches, ignoring case.
    FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(symbolName).matchCase(false).prefix(false);
    return REFERENCES_BY_TARGET_SYMBOL.findAll(this.nd, this.address, searchCriteria);
  }

  private static final class BestResourceFile implements FieldSearchIndex.IResultRank {
    @Override
    public long getRank(Nd nd, long address) {
      return ApexResourceFile.TIME_LAST_SCANNED.get(nd, address);
    }
  }
}
