/*
 * Maintains a persistent index of the workspace's user-defined Apex types and the references
 * inside them, stored in the Nd database behind ApexIndex. startUp collects standard and custom
 * SObject source files and, when an sfdx project is found, its Apex files. It then deletes old
 * user-defined entries, compiles every source and writes each code unit's types and references.
 * After startup a scheduled loop drains queued file-watch events, either re-indexing single class
 * files or rebuilding everything, while editor changes re-index the edited file and files already
 * recorded with errors. Most methods synchronize on the instance so startup, the scheduled loop
 * and editor callbacks never interleave, and index writes also hold the Nd write lock.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.utils.CodeUnits;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.typings.Typings;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.TypeUsageSiteProcessor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.NullProgressMonitor;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApexIndexer extends AbstractScheduledService implements WorkspaceChangeListener, DocumentLifecycleHandler {
    /**
     * A "**" glob matches the extension at any directory depth; in runOneIteration an event is
     * handled as a class change only when its path matches the .cls pattern.
     */
    public static final PathMatcher CLS_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cls");
    public static final PathMatcher TRG_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.trigger");
    public static final int LATCH_TIMEOUT = 10;

    private static final Logger logger = LoggerFactory.getLogger(ApexIndexer.class);

    /**
     * Prefix passed to fuzzyFindResourceFiles in clearOldCache; every resource file it finds is
     * deleted when the workspace is reinitialized.
     */
    public static final String USER_DEFINED_TYPES_SCHEME = "file:///";

    /**
     * Providers are resolved with get() at each use, so the current root path and index are read
     * when needed rather than fixed at construction.
     */
    private final Provider<ServerSetup> serverSetupProvider;
    private final Provider<ApexIndex> apexIndexProvider;

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final CachingSymbolProvider symbolProvider;
    private final ConverterFactory converterFactory;
    private final SfdxProjects sfdxProjectUtil;

    /**
     * Maps from namespace to source URIs. apexUris is replaced by constructSfdxProject and then
     * edited per file event, while the two SObject maps are replaced on each startUp.
     */
    private Map<String, Set<URI>> apexUris = Maps.newHashMap();
    private Map<String, Set<URI>> customObjectUris = Maps.newHashMap();
    private Map<String, Set<URI>> standardObjectUris = Maps.newHashMap();

    /**
     * Filled by didChangeWatchedFiles and drained in arrival order by runOneIteration, so
     * watched-file work is deferred to the next scheduled run.
     */
    private final Queue<FileEvent> fileEvents = Queues.newConcurrentLinkedQueue();
    /**
     * While true, runOneIteration returns without draining the event queue; startUp clears it in a
     * finally block even if scanning fails.
     */
    private boolean isInitializing = true;
    /**
     * Set by startUp; when empty, no path counts as being under a package directory, so only
     * SObject paths pass isValidClass.
     */
    private Optional<SfdxProject> sfdxProject;
    /**
     * Counted down when each startUp finishes, whether or not it throws; a later startUp replaces
     * a spent latch, so callers of getStartupLatch wait for the next completion.
     */
    private CountDownLatch startupLatch = new CountDownLatch(1);

    private final Typings typings;
    /**
     * Set when any code-unit traversal throws; nothing in this class sets it back to false, so it
     * reports whether any failure has happened since construction.
     */
    private boolean exceptionThrownInInsertCodeUnit = false;

    private final ReferenceLocationProvider referenceLocationProvider;

    @Inject
    public ApexIndexer(final Provider<ServerSetup> serverSetupProvider,
                       final Provider<ApexIndex> apexIndexProvider,
                       final ApexDocumentService documentService,
                       final ApexCompilerService compilerService,
                       final CachingSymbolProvider symbolProvider,
                       final ConverterFactory converterFactory,
                       final SfdxProjects sfdxProjectUtil,
                       final Typings typings,
                       final ReferenceLocationProvider referenceLocationProvider) {
        this.serverSetupProvider = serverSetupProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.symbolProvider = symbolProvider;

        this.converterFactory= converterFactory;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.typings = typings;
        this.referenceLocationProvider = referenceLocationProvider;
    }

    /**
     * Reruns the full startUp scan; it is called from runOneIteration while that method already
     * holds this monitor, which works because Java monitors are reentrant.
     */
    private synchronized void reinitialize() {
        this.startUp();
    }

    /**
     * Deletes every user-defined resource file under the Nd write lock, then drops every cached
     * symbol and generated type-definition file. The symbol cache is invalidated in the finally
     * block, so it is cleared even if a deletion throws.
     */
    @VisibleForTesting
    public synchronized void clearOldCache() {
        final ApexIndex apexIndex = apexIndexProvider.get();
        Nd nd = apexIndex.getNd();
        nd.acquireWriteLock(new NullProgressMonitor());
        try {
            apexIndex.fuzzyFindResourceFiles(USER_DEFINED_TYPES_SCHEME).forEach(NdNode::delete);
        } finally {
            nd.releaseWriteLock();
            symbolProvider.invalidateAll();
        }

        typings.removeTypeDefinitionFiles();
    }

    /**
     * Reads each URI as UTF-8 into a SourceFile whose namespace comes from the map key and whose
     * known name is the URI string, compiles the whole batch in one call, then indexes each
     * resulting code unit. For example, a map holding two URIs under one namespace yields two
     * SourceFiles and one compile call.
     */
    private void buildCacheInternal(Map<String, Set<URI>> classesToProcess) {
        final List<SourceFile> sourceFiles = Lists.newArrayList();

        // A file that cannot be read is logged and left out; the others are still compiled.
        for (Map.Entry<String, Set<URI>> entry : classesToProcess.entrySet()) {
            for (URI uri : entry.getValue()) {
                try {
                    SourceFile sourceFile = SourceFile.builder()
                            .setBody(new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8))
                            .setNamespace(Namespaces.create(entry.getKey()))
                            .setKnownName(uri.toString())
                            .build();
                    sourceFiles.add(sourceFile);
                } catch (IOException ioe) {
                    logger.error("Unable to analyze user-defined types from filesystem", ioe);
                }
            }
        }

        // Only files read without error reach the compiler; each returned code unit is inserted
        // separately and gets its own resource files.
        List<CodeUnit> codeUnits = compilerService.addSourceFiles(sourceFiles).compile();

        for (CodeUnit codeUnit : codeUnits) {
            insertCodeUnit(codeUnit);
        }
    }

    /**
     * Builds three batches in order: standard objects, then custom objects, then Apex classes,
     * each compiled separately. Type definitions are then generated for the same three maps in the
     * reverse order.
     */
    private synchronized void buildCache() {
        buildCacheInternal(standardObjectUris);
        buildCacheInternal(customObjectUris);
        buildCacheInternal(apexUris);

        typings.generateTypeDefinitions(apexUris);
        typings.generateTypeDefinitions(customObjectUris);
        typings.generateTypeDefinitions(standardObjectUris);
    }

    /**
     * Parent-table visitor that records, in the shared list, the compilation's defining type at
     * its location and every type usage site found in each type reference; returning true keeps
     * the walk going.
     */
    private class AddReferenceParentTableVisitor implements ParentTableVisitor {

        private final List<ReferenceInfo> referenceInfos;

        AddReferenceParentTableVisitor(List<ReferenceInfo> referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public boolean visit(Compilation node) {
            referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
            return true;
        }

        @Override
        public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
            TypeUsageSiteUtil.processTypeUsageSite(typeRef, typeInfo, new AddReferenceTypeUsage(referenceInfos));
            return true;
        }
    }

    /**
     * Turns each type usage site into a reference of the resolved type at the site's location; the
     * reference name passed in is not stored.
     */
    private class AddReferenceTypeUsage implements TypeUsageSiteProcessor {

        private final List<ReferenceInfo> referenceInfos;

        AddReferenceTypeUsage(List<ReferenceInfo> referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public void processSite(String refName, TypeInfo apexType, Location location) {
            referenceInfos.add(new ReferenceInfo(apexType, location));
        }
    }
    /**
     * Given a code unit, translate each class, inner class, etc. and save it into the Apex Index,
     * together with the references found in it.
     *
     * @param codeUnit
     */
    @VisibleForTesting
    public synchronized void insertCodeUnit(CodeUnit codeUnit) {

        // The top-level type is written first so its resource file can own every reference
        // gathered from the unit, nested types included.
        final ApexIndex apexIndex = apexIndexProvider.get();
        final Nd nd = apexIndex.getNd();

        TypeInfo type = codeUnit.getType();

        // References from the whole unit are attached only to this resource file; resource files
        // created for nested types during the traversal receive none.
        ApexResourceFile resourceFile = insertTypeInfo(codeUnit, nd, type);

        List<ReferenceInfo> referenceInfos = new ArrayList<>();
        /*
         * We traverse the node to capture all nested types and references
         * within the same code unit in a single pass.
         */
        try {
            // defaultVisit returns true, so the visitor descends into every node; the visitEnd
            // hooks run after a node's children, so an inner type is inserted before its enclosing
            // type's visitEnd finishes.
            codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
                @Override
                protected boolean defaultVisit() { return true; }

                @Override
                public boolean visit(UserClass node, NoopScope scope) {
                    return true;
                }

                @Override
                public void visitEnd(UserClass node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    // The top-level type was already inserted before the traversal, so only nested
                    // types are inserted here; without this check each top-level type would get a
                    // second resource file.
                    if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                        insertTypeInfo(codeUnit, nd, node.getDefiningType());
                    }

                    ParentTableUtil.walkUserClassParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));

                }

                @Override
                public boolean visit(UserEnum node, NoopScope scope) { return true; }

                @Override
                public void visitEnd(UserEnum node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                        insertTypeInfo(codeUnit, nd, node.getDefiningType());
                    }

                    // Records the enum itself and each of its fields at the field's own location,
                    // so the enum's values can be found as references.
                    referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));

                    for(FieldInfo enumField : node.getDefiningType().fields().all()) {
                        referenceInfos.add(new ReferenceInfo(enumField, enumField.getLoc()));
                    }
                }

                @Override
                public void visitEnd(UserTrigger node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                        insertTypeInfo(codeUnit, nd, node.getDefiningType());
                    }

                    // Records the trigger type and its target type; the target is placed at the
                    // last identifier of the target name, so with a dotted name only the final
                    // segment is marked.
                    referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));

                    List<Identifier> names = node.getTargetName();
                    referenceInfos.add(new ReferenceInfo(node.getTargetType(), Iterables.getLast(names).getLoc()));
                }

                @Override
                public boolean visit(UserInterface node, NoopScope scope) {
                    return true;
                }

                @Override
                public void visitEnd(UserInterface node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                        insertTypeInfo(codeUnit, nd, node.getDefiningType());
                    }

                    ParentTableUtil.walkInterfaceParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));

                }

                @Override
                public void visitEnd(VariableExpression node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    Variable variable = node.getVariable();
                    // Only field and property variables are recorded; variables of any other
                    // member type, and unresolved ones with a null variable, are skipped.
                    if (variable != null &&
                            (variable.getMemberType() == Member.Type.FIELD ||
                                    variable.getMemberType() == Member.Type.PROPERTY)){
                        referenceInfos.add(new ReferenceInfo(node.getVariable(), node.getLoc()));
                    }
                }

                @Override
                public void visitEnd(Property property, NoopScope scope) {
                    super.visitEnd(property, scope);
                    // A property declaration is recorded through its backing field info at the
                    // property's location.
                    referenceInfos.add(new ReferenceInfo(property.getFieldInfo(), property.getLoc()));
                }

                @Override
                public void visitEnd(FieldDeclaration field, NoopScope scope) {
                    super.visitEnd(field, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(field.getTypeNameUsed(), field.getTypeInfoUsed(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(VariableDeclaration variable, NoopScope scope) {
                    super.visitEnd(variable, scope);
                    TypeUsageSiteUtil.processTypeUsageSite(variable.getTypeNameUsed(), variable.getTypeInfoUsed(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(ReferenceExpression node, NoopScope scope) {
                    super.visitEnd(node, scope);

                    List<Identifier> names = node.getNames();
                    List<Variable> variables = node.getVariables();

                    // Names are split into a leading type part and a trailing variable part. For
                    // example, names [Outer, inner, value] with resolved variables [inner, value]
                    // give a prefix [Outer] and variable names [inner, value].
                    List<Identifier> nonVariableNames = names.subList(0, (names.size() - variables.size()));
                    List<Identifier> variableNames = names.subList(nonVariableNames.size(), names.size());

                    // A non-empty prefix is processed as a type usage site resolved to the
                    // expression's type.
                    if(!nonVariableNames.isEmpty()) {
                        TypeUsageSiteUtil.processTypeUsageSite(nonVariableNames, node.getType(), new AddReferenceTypeUsage(referenceInfos));
                    }

                    // Each variable name is matched case-insensitively to the first resolved
                    // variable with the same name; a name with no match adds nothing, and repeated
                    // names match the same first variable.
                    for(Identifier name : variableNames) {
                        for(Variable variable : variables) {
                            if(name.getValue().equalsIgnoreCase(variable.getName())) {
                                referenceInfos.add(new ReferenceInfo(variable, name.getLoc()));
                                break;
                            }
                        }
                    }
                }

                @Override
                public void visitEnd(Method method, NoopScope scope) {
                    super.visitEnd(method, scope);

                    // Compiler-generated methods are skipped, so only methods that are
                    // user-defined add a declaration reference or parameter and return type sites.
                    if(!method.getMethodInfo().getGenerated().isUserDefined()) {
                        return;
                    }

                    referenceInfos.add(new ReferenceInfo(method.getMethodInfo(), method.getLoc()));

                    MethodInfo methodInfo = method.getMethodInfo();

                    for (Parameter param: methodInfo.getParameters()) {
                        TypeUsageSiteUtil.processTypeUsageSite(param.getTypeRef(), param.getType(), new AddReferenceTypeUsage(referenceInfos));
                    }

                    // Only return types written with at least one name produce a type usage site.
                    TypeRef returnTypeRef = method.getReturnTypeRef();
                    if (!returnTypeRef.getNames().isEmpty()) {
                        TypeUsageSiteUtil.processTypeUsageSite(returnTypeRef, methodInfo.getReturnType(), new AddReferenceTypeUsage(referenceInfos));
                    }
                }

                @Override
                public void visitEnd(MethodCallExpression method, NoopScope scope) {
                    super.visitEnd(method, scope);
                    // A call is recorded only when the compiler resolved its target method; the
                    // reference spans the whole call expression.
                    if(method.getMethod().isPresent()) {
                        referenceInfos.add(new ReferenceInfo(method.getMethod().get(), method.getLoc()));
                    }
                }

                @Override
                public void visitEnd(NewObjectExpression newObject, NoopScope scope) {
                    super.visitEnd(newObject, scope);

                    // The constructor reference is placed on the last identifier of the type name,
                    // for example on Inner in new Outer.Inner().
                    if(newObject.getConstructor().isPresent()){
                        List<Identifier> newObjectNames = newObject.getTypeRef().getNames();
                        referenceInfos.add(new ReferenceInfo(newObject.getConstructor().get(), Iterables.getLast(newObjectNames).getLoc()));
                    }
                }

                @Override
                public void visitEnd(SuperMethodCallExpression method, NoopScope scope) {
                    super.visitEnd(method, scope);

                    if(method.getMethod().isPresent()) {
                        referenceInfos.add(new ReferenceInfo(method.getMethod().get(), method.getLoc()));
                    }

                }

                @Override
                public void visitEnd(ThisMethodCallExpression method, NoopScope scope) {
                    super.visitEnd(method, scope);

                    if(method.getMethod().isPresent()) {
                        referenceInfos.add(new ReferenceInfo(method.getMethod().get(), method.getLoc()));
                    }
                }

                @Override
                public void visitEnd(CatchBlockStatement catchStatement, NoopScope scope) {
                    super.visitEnd(catchStatement, scope);

                    // The catch type's usage sites are resolved through the type of the caught
                    // variable.
                    TypeUsageSiteUtil.processTypeUsageSite(catchStatement.getTypeRef(), catchStatement.getVariable().getType(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(CastExpression castExpression, NoopScope scope) {
                    super.visitEnd(castExpression, scope);

                    // A cast whose target type did not resolve is skipped.
                    if(castExpression.getCastType() != null) {
                        TypeUsageSiteUtil.processTypeUsageSite(castExpression.getTypeRef(), castExpression.getCastType(), new AddReferenceTypeUsage(referenceInfos));
                    }
                }

                @Override
                public void visitEnd(NewListInitExpression listInit, NoopScope scope) {
                    super.visitEnd(listInit, scope);

                    // Each list, set and map initializer or literal records the usage sites of its
                    // written type reference against its resolved type.
                    TypeUsageSiteUtil.processTypeUsageSite(listInit.getTypeRef(), listInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(NewSetInitExpression setInit, NoopScope scope) {
                    super.visitEnd(setInit, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(setInit.getTypeRef(), setInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(NewMapInitExpression mapInit, NoopScope scope) {
                    super.visitEnd(mapInit, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(mapInit.getTypeRef(), mapInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(NewListLiteralExpression listLiteral, NoopScope scope) {
                    super.visitEnd(listLiteral, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(listLiteral.getTypeRef(), listLiteral.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(NewSetLiteralExpression setLiteral, NoopScope scope) {
                    super.visitEnd(setLiteral, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(setLiteral.getTypeRef(), setLiteral.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(NewMapLiteralExpression mapLiteral, NoopScope scope) {
                    super.visitEnd(mapLiteral, scope);

                    TypeUsageSiteUtil.processTypeUsageSite(mapLiteral.getTypeRef(), mapLiteral.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(InstanceOfExpression instanceExpression, NoopScope scope) {
                    super.visitEnd(instanceExpression, scope);

                    // The type named on the right side of instanceof is recorded against the
                    // resolved instanceof type.
                    TypeUsageSiteUtil.processTypeUsageSite(instanceExpression.getTypeRef(), instanceExpression.getInstanceOfType(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(TypeWhenBlock node, NoopScope scope) {
                    super.visitEnd(node, scope);

                    // A typed when block records its type reference against its resolved type.
                    TypeUsageSiteUtil.processTypeUsageSite(node.getTypeRef(), node.getType(), new AddReferenceTypeUsage(referenceInfos));
                }

                @Override
                public void visitEnd(WhenCases.IdentifierCase node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    // An identifier case of a when block is recorded as a reference to the field
                    // it names.
                    referenceInfos.add(new ReferenceInfo(node.getFieldInfo(), node.getLoc()));
                }
            }, NoopScope.get());
        } catch (Exception exc) {
            // Errors while collecting references are recorded; the references found so far are still written.
            logger.error("exception thrown in traversing codeunit for references", exc);
            // The partial list is kept; the failure is only reported through
            // hasExceptionInProcessingCodeUnits.
            exceptionThrownInInsertCodeUnit = true;
        }
        // Runs even after a traversal failure, writing whatever references were collected to the
        // top-level type's resource file.
        referenceLocationProvider.createNdReferences(resourceFile, referenceInfos, nd);
    }

    private boolean isSObject(CodeUnit codeUnit) {
        // Whether a unit is an SObject is decided from its source file's known name, which
        // buildCacheInternal sets to the file URI.
        final String unitPathString = codeUnit.getSourceFile().getKnownName();
        return sfdxProjectUtil.isSObject(unitPathString);
    }

    /**
     * Each call creates a new resource file tagged with the unit's filename, scan time and error
     * count, so a unit with two nested types yields three resource files under one filename;
     * deleteTypeInfo finds and removes all of them by URI. The write lock is released in finally
     * even if conversion throws.
     */
    private ApexResourceFile insertTypeInfo(final CodeUnit codeUnit, final Nd nd, final TypeInfo type) {
        nd.acquireWriteLock(new NullProgressMonitor());

        try {
            ApexResourceFile resourceFile = new ApexResourceFile(nd);

            // Set the metadata associated with the resourceFile.
            resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
            resourceFile.setTimeLastScanned(System.currentTimeMillis());
            resourceFile.setNumberOfErrors(codeUnit.getErrors().get().size());

            TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);

            // The second argument marks types that come from SObject sources.
            converter.addType(type, isSObject(codeUnit));

            return resourceFile;
        } finally {
            nd.releaseWriteLock();
        }
    }

    /**
     * Construct the sfdx project of the workspace and populate the apexUris
     * with the apex files found in it.
     *
     * @return sfdxProject - {@link Optional} that encapsulates the sfdx project found in the workspace
     */
    private synchronized Optional<SfdxProject> constructSfdxProject() {
        // The map is cleared before the project lookup, so when no project is found apexUris stays
        // empty and buildCache compiles no Apex classes.
        apexUris.clear();
        Optional<SfdxProject> sfdxProject = sfdxProjectUtil.constructSfdxProject();
        sfdxProject.ifPresent(project -> {
            apexUris = sfdxProjectUtil.getSfdxFiles(project);
        });
        return sfdxProject;
    }

    /**
     * Adds a URI to its namespace's set, creating the set on the first URI of that namespace; a
     * set holds each URI only once.
     */
    private void addApexUri(String namespace, URI docUri) {
        Set<URI> uris = apexUris.get(namespace);
        if (uris != null) {
            uris.add(docUri);
        } else {
            apexUris.put(namespace, Sets.newHashSet(docUri));
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a file counts only when it is inside one of
     * the two SObject directories, not in a sibling folder whose name merely begins the same way.
     */
    private synchronized boolean isSObjectFauxClass(final Path file) {
        return file.startsWith(sfdxProjectUtil.getStandardObjectsDir()) || file.startsWith(sfdxProjectUtil.getCustomObjectsDir());
    }

    private synchronized boolean isUnderPackageDirectory(final Path file) {
        return sfdxProject.isPresent() && sfdxProject.get().isUnderPackageDirectory(file);
    }

    /**
     * A file is valid when it is under a package directory of the current project or under an
     * SObject directory.
     */
    private synchronized boolean isValidClass(final Path file) {
        return isUnderPackageDirectory(file) || isSObjectFauxClass(file);
    }

    @Override
    public synchronized void didChangeConfiguration(DidChangeConfigurationParams didChangeConfigurationParams) {
    }

    @Override
    public synchronized void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
        // Events are only standardized and queued here; all indexing happens on the next scheduled
        // iteration.
        fileEvents.addAll(VSCode.standardizeFileEvents(didChangeWatchedFilesParams.getChanges()));
        logger.debug("didChangeWatchedFiles " + fileEvents.size());
    }

    /**
     * Test hook that runs one iteration even while initializing, then restores the prior flag
     * whether the iteration succeeds or throws.
     */
    @VisibleForTesting
    synchronized void runOne() {
        final boolean priorIsInitializing = isInitializing;
        try {
            isInitializing = false;
            runOneIteration();
        } finally {
            isInitializing = priorIsInitializing;
        }
    }

    @Override
    protected synchronized void runOneIteration() {
        // Set when any event in this batch touches an SObject path, so the batch causes at most
        // one rebuild.
        boolean processingChangesToSObjects = false;

        if(isInitializing) {
            return;
        }

        // Events are compared with this path to detect changes to the project descriptor at the
        // workspace root.
        final Path sfdxProjectFilePath = Paths.get(serverSetupProvider.get().getRootPath(), "sfdx-project.json");

        while (!fileEvents.isEmpty()) {
            final FileEvent change = fileEvents.remove();
            final String uri = change.getUri();
            // A URI that the default file system cannot convert throws out of this iteration after
            // the event has been removed, leaving later events queued.
            final Path path = Paths.get(URI.create(uri));

            // SObject events are not indexed one by one; for example, three such events in one
            // batch log once and trigger a single reinitialize after the loop.
            if (isSObjectFauxClass(path)) {
                // sobject faux classes are not processed individually; the workspace is reinitialized once after the loop
                if(!processingChangesToSObjects) {
                    processingChangesToSObjects = true;
                    logger.info("Processing changes to SObjects " + change.getType());
                }
                continue;
            }

            // Created adds the URI to its namespace set and indexes the file, Changed deletes and
            // reinserts its entries, and Deleted removes the URI and its entries; each applies
            // only to valid class paths, and other file types are ignored unless they are the
            // project descriptor.
            if (CLS_MATCHER.matches(path)) {
                switch (change.getType()) {
                    case Created:
                        if (isValidClass(path)) {
                            final URI docUri = URI.create(uri);
                            final String namespace = documentService.retrieveNamespace(docUri);
                            addApexUri(namespace, docUri);
                            // Indexing goes through the document service, so a file it cannot
                            // retrieve is added to apexUris but not to the index.
                            insertTypeInfo(uri);
                        }
                        break;
                    case Changed:
                        if (isValidClass(path)) {
                            updateTypeInfo(uri);
                        }
                        break;
                    case Deleted:
                        if (isValidClass(path)) {
                            final URI docUri = URI.create(uri);
                            final String namespace = documentService.retrieveNamespace(docUri);
                            Set<URI> uris = apexUris.get(namespace);
                            if (uris != null) {
                                uris.remove(docUri);
                            }
                            deleteTypeInfo(uri);
                        }
                        break;
                }
            } else if (Objects.equals(path, sfdxProjectFilePath)) {
                // A change to the project descriptor rebuilds everything at once; events still in
                // the queue are then handled against the rebuilt state.
                reinitialize();
            }
        }

        if(processingChangesToSObjects) {
            reinitialize();
        }
    }

    @Override
    public synchronized void startUp() {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Scanning user-defined types.");

        // Raised for the duration of the scan and cleared in finally, so waiters are released even
        // if scanning throws.
        isInitializing = true;

        // A latch already at zero cannot be reused, so a fresh one is created for this run.
        if(startupLatch.getCount() == 0) {
            startupLatch = new CountDownLatch(1);
        }

        try {
            // Extract sobjects
            standardObjectUris = sfdxProjectUtil.getSObjects(sfdxProjectUtil.getStandardObjectsDir());
            customObjectUris = sfdxProjectUtil.getSObjects(sfdxProjectUtil.getCustomObjectsDir());

            sfdxProject = constructSfdxProject();

            // Without an sfdx project the old index and caches are neither cleared nor rebuilt,
            // though both SObject maps have already been refreshed.
            sfdxProject.ifPresent(workspace -> {
                clearOldCache();
                buildCache();
            });
        } finally {
            isInitializing = false;
            startupLatch.countDown();
        }

        stopwatch.stop();
        logger.info("Scanning user-defined types took {} ms.", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    @VisibleForTesting
    public CountDownLatch getStartupLatch() {
        return startupLatch;
    }

    @Override
    protected Scheduler scheduler() {
        // First run ten seconds after the service starts, then every five seconds; the scheduled
        // service does not overlap executions of runOneIteration.
        return Scheduler.newFixedRateSchedule(10L, 5L, TimeUnit.SECONDS);
    }

    @VisibleForTesting
    synchronized void insertTypeInfo(final String uri) {
        insertTypeInfoReturnCodeUnit(uri);
    }

    @VisibleForTesting
    synchronized CodeUnit insertTypeInfoReturnCodeUnit(final String uri) {
        Optional<Document> optDoc = documentService.retrieve(URI.create(uri));
        final CodeUnit[] resultCodeUnit = {null};

        optDoc.ifPresent(doc -> {
            CodeUnit codeUnit = CodeUnits.getMatchingElement(compilerService.addSources(doc).compile(), doc.getUri().toString());
            insertCodeUnit(codeUnit);
            resultCodeUnit[0] = codeUnit;
        });

        return resultCodeUnit[0];
    }

    @VisibleForTesting
    public synchronized void deleteTypeInfo(String uri) {
        final ApexIndex apexIndex = apexIndexProvider.get();
        Nd nd = apexIndex.getNd();

        nd.acquireWriteLock(new NullProgressMonitor());
        try {
            final List<ApexResourceFile> resourceFilesToDelete = apexIndex.fuzzyFindResourceFiles(uri);
            resourceFilesToDelete.forEach(apexResourceFile -> {
                apexResourceFile.getTypes()
                        .forEach(type -> symbolProvider.invalidate(type.getTypeId().getApexName().getString().toLowerCase()));
                apexResourceFile.delete();
            });
        } finally {
            nd.releaseWriteLock();
        }
    }

    @VisibleForTesting
    synchronized void updateTypeInfo(String uri) {
        deleteTypeInfo(uri);
        insertTypeInfo(uri);
    }

    @Override
    public synchronized void handleDidOpen(DidOpenTextDocumentParams params) {

    }

    @Override
    public synchronized void handleDidChange(DidChangeTextDocumentParams params) {
        final String docUri = params.getTextDocument().getUri();
        if (isValidClass(Paths.get(URI.create(docUri)))) {
            updateTypeInfo(docUri);

            final List<String> errorFiles = getUserFilesWithErrorsFromDB();
            errorFiles.stream()
                    .filter(filename -> !filename.equals(docUri) && isValidClass(Paths.get(URI.create(filename))))
                    .forEach(fileUri -> updateTypeInfo(fileUri));
        }
    }

    private List<String> getUserFilesWithErrorsFromDB() {
        // The list is read while holding the Nd write lock, which is released in finally.
        final ApexIndex apexIndex = apexIndexProvider.get();
        final Nd nd = apexIndex.getNd();
        nd.acquireWriteLock(new NullProgressMonitor());
        try {
            return apexIndex.getUserFilesWithErrors();
        } finally {
            nd.releaseWriteLock();
        }
    }

    @Override
    public synchronized void handleDidClose(DidCloseTextDocumentParams params) {

    }

    @Override
    public synchronized void handleDidSave(DidSaveTextDocumentParams params) {

    }

    @VisibleForTesting
    public boolean hasExceptionInProcessingCodeUnits() {
        return exceptionThrownInInsertCodeUnit;
    }
}
