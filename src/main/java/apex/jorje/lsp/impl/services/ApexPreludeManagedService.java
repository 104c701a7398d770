/*
 * Fills the Apex index with the built-in types and the bundled standard library so completions can
 * cover them. When the service starts, it first writes a fixed set of built-in TypeInfos under a
 * synthetic memory URI. It then collects the .cls sources under the StandardApexLibrary resource,
 * which may be a jar or a directory, and compiles them all at once. Each code unit's top-level and
 * nested types go into their own resource file. Each step first checks for an existing resource
 * file under a read lock and takes the write lock only when it is missing, so a database that
 * already holds an entry is not rewritten. The indexer starts only after both steps.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.completions.Namespaces;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.lsp.impl.symbols.DatabaseSymbols;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service which visits the types declared in the built-in apex packages with the ApexIndexer so the
 * completion service can obtain the completions available for the built-in types.
 */
@Singleton
public class ApexPreludeManagedService extends AbstractIdleService {

  /**
   * Filename of the resource file that holds the built-in types; if it is found in the index, the
   * built-in step is skipped.
   */
  public static final String APEX_BUILT_IN_TYPES_URI = "memory://apex-built-in-types";

  /**
   * Used both as the classpath resource name and as the root directory name inside the jar file
   * system.
   */
  public static final String STANDARD_APEX_LIBRARY = "StandardApexLibrary";

  private static final String JAR_URI_SCHEME = "jar://";

  private static final Logger logger = LoggerFactory.getLogger(ApexPreludeManagedService.class);
  private final ApexCompilerService compilerService;
  private final Provider<ApexIndex> apexIndexProvider;
  private final ConverterFactory converterFactory;
  private final ApexIndexer apexIndexer;

  @Inject
  public ApexPreludeManagedService(
      final Provider<ApexIndex> apexIndexProvider,
      final ApexCompilerService compilerService,
      final ConverterFactory converterFactory,
      final ApexIndexer apexIndexer) {
    this.compilerService = compilerService;
    this.apexIndexProvider = apexIndexProvider;
    this.converterFactory = converterFactory;
    this.apexIndexer = apexIndexer;
  }

  @Override
  public void startUp() throws Exception {
    final Stopwatch stopwatch = Stopwatch.createStarted();

    logger.info("Scanning built-in and system Apex types.");

    // first do the types which are built-in or known without the use of parsing an Apex source file
    scanBuiltinTypeInfosIfNecessary();

    // then scan the Apex sources of the bundled standard library
    final URI uri = ApexPreludeManagedService.class.getClassLoader().getResource(STANDARD_APEX_LIBRARY).toURI();
    final SourceFilesCollector sourceFilesCollector = new SourceFilesCollector(uri);
    final List<SourceFile> sourceFiles = sourceFilesCollector.collectSources();
    scanApexStandardLibraryIfNecessary(sourceFiles);

    // The indexer is started only after the prelude entries are written.
    apexIndexer.startAsync();

    stopwatch.stop();

    logger.info(
        "Scanning built-in and system Apex types took {} ms.",
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  @Override
  public void shutDown() throws Exception {
    logger.info("Prelude Service shutting down.");
  }

  @Override
  public String serviceName() {
    return "Apex Prelude Service";
  }

  /**
   * In theory, the scan of the standard library catches these, but this stopgap keeps the built-in
   * types in the database, and that might not be the case as the library evolves. This just adds
   * the system-defined interfaces and other types.
   */
  @VisibleForTesting
  void scanBuiltinTypeInfosIfNecessary() {
    ApexIndex apexIndex = apexIndexProvider.get();
    Nd nd = apexIndex.getNd();

    // The existence check runs under a read lock that is closed before the write lock below is
    // taken.
    try (IReader reader = nd.acquireReadLock()) {
      ApexResourceFile resourceFile = apexIndex.getResourceFile(APEX_BUILT_IN_TYPES_URI);
      if (resourceFile != null) {
        return;
      }
    }

    // TODO: inject the IProgressMonitor
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      ApexResourceFile resourceFile = new ApexResourceFile(nd);
      resourceFile.setFilename(APEX_BUILT_IN_TYPES_URI);
      resourceFile.setTimeLastScanned(System.currentTimeMillis());
      resourceFile.setNumberOfErrors(0);

      // The converter is bound to resourceFile, so every type added through it is recorded under
      // that file.
      TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);

      Set<TypeInfo> builtInTypes =
          Sets.newHashSet(
              TypeInfos.OBJECT,
              TypeInfos.BLOB,
              TypeInfos.CURRENCY,
              TypeInfos.ID,
              TypeInfos.VOID,
              TypeInfos.DECIMAL,
              TypeInfos.DOUBLE,
              TypeInfos.LONG,
              TypeInfos.INTEGER,
              TypeInfos.BOOLEAN,
              TypeInfos.STRING,
              TypeInfos.DATE_TIME,
              TypeInfos.DATE,
              TypeInfos.LIST,
              TypeInfos.SET,
              TypeInfos.MAP,
              TypeInfos.EXCEPTION,
              TypeInfos.SOBJECT,
              InternalTypeInfos.ENUM,
              ApexStandardTypeInfos.APEX_OBJECT,
              ApexStandardTypeInfos.APEX_EXCEPTION);

      for (TypeInfo typeInfo : builtInTypes) {
        converter.addType(typeInfo);
        // Each built-in type is also registered in TypeInfoCache.
        TypeInfoCache.addBuiltInTypeInfo(typeInfo);
      }
    } finally {
      // Releases the lock even when a conversion throws.
      nd.releaseWriteLock();
    }
  }

  @VisibleForTesting
  private void scanApexStandardLibraryIfNecessary(final List<SourceFile> sourceFiles) {
    ApexIndex apexIndex = this.apexIndexProvider.get();
    Nd nd = apexIndex.getNd();

    // All sources are compiled together; each resulting code unit gets its own resource file,
    // keyed by its known name.
    for (final CodeUnit codeUnit : this.compilerService.addSourceFiles(sourceFiles).compile()) {
      try (IReader reader = nd.acquireReadLock()) {
        ApexResourceFile resourceFile = apexIndex.getResourceFile(codeUnit.getSourceFile().getKnownName());
        if (resourceFile != null) {
          continue;
        }
      }

      // TODO: inject the IProgressMonitor
      nd.acquireWriteLock(new NullProgressMonitor());
      try {
        final ApexResourceFile resourceFile = new ApexResourceFile(nd);
        resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
        resourceFile.setTimeLastScanned(System.currentTimeMillis());
        // The error count is the number of compile errors reported for this unit.
        resourceFile.setNumberOfErrors(codeUnit.getErrors().get().size());

        TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
        // Adds the unit's top-level type; nested classes are added by the visitor below.
        converter.addType(codeUnit.getType());

        // nested (non top-level) classes are added to the same resource file
        codeUnit
            .getNode()
            .traverse(
                new AstVisitor<NoopScope>() {
                  @Override
                  public boolean visit(
                      final UserClass node, final NoopScope noopScope) {
                    // Returning true makes the traversal descend into nested classes.
                    return true;
                  }

                  @Override
                  public void visitEnd(
                      final UserClass node, final NoopScope noopScope) {
                    super.visitEnd(node, noopScope);

                    // Top-level types are skipped here because they were already added above.
                    if(!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                      insertTypeInfo(codeUnit, nd, node.getDefiningType());
                    }
                  }

                  private void insertTypeInfo(
                      final CodeUnit codeUnit, final Nd nd, final TypeInfo type) {
                    // Each nested type gets a fresh converter, but it writes to the same resource
                    // file as its enclosing unit.
                    TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
                    converter.addType(type);
                  }
                },
                NoopScope.get());
      } finally {
        nd.releaseWriteLock();
      }

      // Runs after the write lock is released, and only when Database.cls was indexed in this
      // pass; the continue above skips it otherwise.
      if (codeUnit.getSourceFile().getKnownName().contains("Database.cls")) {
        logger.info("Patching standard library for System.Database.* methods");
        DatabaseSymbols databaseSymbols = new DatabaseSymbols();
        databaseSymbols.patch(apexIndexProvider.get());
        logger.info("Done patching standard library for System.Database.* methods");
      }
    }
  }

  @VisibleForTesting
  static final class SourceFilesCollector {
    /**
     * A path needs more than this many name parts before its parent directory is read as a
     * namespace.
     */
    static final int NAMESPACE_AND_CLASS_PARTS = 2;
    private final URI uri;

    SourceFilesCollector(final URI uri) {
      this.uri = uri;
    }

    List<SourceFile> collectSources() throws IOException {
      final Map<String, String> env = Maps.newHashMap();
      FileSystem fs = null;
      List<SourceFile> sourceFiles = Lists.newArrayList();

      Path path;
      // A jar URI is opened as a zip file system and walked from its StandardApexLibrary root;
      // that file system is closed in the finally block. Any other URI is walked directly as a
      // path.
      if (uri.getScheme().startsWith("jar")) {
        fs = FileSystems.newFileSystem(uri, env);
        path = fs.getPath(STANDARD_APEX_LIBRARY);
      } else {
        path = Paths.get(uri);
      }

      try {
        Files.walkFileTree(
            path,
            new SimpleFileVisitor<Path>() {
              @Override
              public FileVisitResult visitFile(
                  final Path file, final BasicFileAttributes attrs) throws IOException {

                addApexClassFiles(file, sourceFiles);
                return FileVisitResult.CONTINUE;
              }
            });
      } catch (final IOException e) {
        // A walk failure is logged and the sources collected so far are still returned.
        logger.error("Unable to analyze built-in standard type from filesystem", e);
      } finally {
        if (fs != null) {
          fs.close();
        }
      }

      return sourceFiles;
    }

    void addApexClassFiles(
        final Path file, final List<SourceFile> sourceFiles)
        throws IOException {
      if (file.toString().endsWith(".cls")) {
        String namespace = "";

        // Example: "StandardApexLibrary/System/Database.cls" has 3 parts, so the namespace is
        // "System"; "StandardApexLibrary/Foo.cls" has 2 parts and keeps the empty namespace.
        boolean hasNamespaceAndClassNames = file.getNameCount() > NAMESPACE_AND_CLASS_PARTS;
        if (hasNamespaceAndClassNames) {
          namespace = file.getName(file.getNameCount() - NAMESPACE_AND_CLASS_PARTS).toString();
        }

        addKosherNamespacedClass(file, sourceFiles, namespace);
      }
    }

    void addKosherNamespacedClass(final Path file, final List<SourceFile> sourceFiles,
        final String namespace)
        throws IOException {
      // Classes in a namespace outside Namespaces.NAMESPACES are dropped without a log entry; the
      // empty namespace is accepted.
      if ((Namespaces.NAMESPACES.contains(namespace) || Strings.isNullOrEmpty(namespace))) {
        final String fileName = file.toUri().toString();
        // If "/StandardApexLibrary" is not in the URI, indexOf gives -1 and Math.max turns it into
        // 0, so the whole URI string is kept.
        final int index = Math.max(0, fileName.indexOf("/" + STANDARD_APEX_LIBRARY));

        SourceFile sourceFile =
            SourceFile.builder()
                .setNamespace(apex.jorje.semantic.compiler.Namespaces.create(namespace))
                .setBody(new String(Files.readAllBytes(file)))
                .setKnownName(JAR_URI_SCHEME + fileName.substring(index))
                .build();
        sourceFiles.add(sourceFile);
      }
    }
  }
}
