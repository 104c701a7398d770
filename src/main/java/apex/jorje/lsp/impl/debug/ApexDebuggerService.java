/*
 * Collects debugger breakpoint metadata for the files the project helper lists, grouped by
 * namespace key. Both methods follow one flow. For each key and each file URI under it, the stored
 * document is compiled on its own with that namespace, and the compiled unit for the document's
 * URI is picked out. A visitor then walks that unit to gather typeref-keyed data, which becomes
 * result entries. exceptionBreakpoints also adds System exception types from the index while
 * holding its read lock, then sorts everything by label. Any exception inside the try turns the
 * whole answer into a future completed with null, and the returned futures are always already
 * complete.
 */
package apex.jorje.lsp.impl.debug;

import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.debug.ExceptionBreakpointInfo;
import apex.jorje.lsp.api.debug.LineBreakpointInfo;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.utils.CodeUnits;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionItemTransformer;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.visitors.ExceptionBreakpointVisitor;
import apex.jorje.lsp.impl.visitors.LineBreakpointVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;

import com.google.common.collect.Lists;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApexDebuggerService implements DebuggerService {

    private static final Logger logger = LoggerFactory.getLogger(ApexDebuggerService.class);

    /**
     * SYSTEM_DOT and EXCEPTION_TYPEREF_PREFIX are prepended to index labels ending in
     * EXCEPTION_NAME_SUFFIX, forming the shown name and the typeref of System exception entries.
     */
    private static final String SYSTEM_DOT = "System.";
    private static final String EXCEPTION_TYPEREF_PREFIX = "com/salesforce/api/exception/";
    private static final String EXCEPTION_NAME_SUFFIX = "Exception";

    private final ApexDocumentService apexDocumentService;
    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjectUtil;
    /**
     * A Provider, so the index is obtained only when exceptionBreakpoints reaches the System
     * lookup rather than at construction.
     */
    private final Provider<ApexIndex> apexIndexProvider;

    @Inject
    public ApexDebuggerService(
            final ApexDocumentService apexDocumentService,
            ApexCompilerService compilerService,
            SfdxProjects sfdxProjectUtil,
            Provider<ApexIndex> apexIndexProvider) {
        this.apexDocumentService = apexDocumentService;
        this.compilerService = compilerService;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.apexIndexProvider = apexIndexProvider;
    }

    @Override
    public CompletableFuture<List<LineBreakpointInfo>> lineBreakpoints() {
        final List<LineBreakpointInfo> result = Lists.newArrayList();
        try {
            // Keys are namespace names and values are the file URIs in that namespace; each key
            // goes to Namespaces.create so the file compiles under its own namespace.
            Map<String, Set<URI>> apexUris = sfdxProjectUtil.getSfdxFiles();
            for (Map.Entry<String, Set<URI>> entry : apexUris.entrySet()) {
                for (URI apexUri : entry.getValue()) {
                    // URIs with no stored document are skipped silently and add nothing to the
                    // result.
                    Optional<Document> optDoc = apexDocumentService.retrieve(apexUri);

                    optDoc.ifPresent(
                            doc -> {
                                final LineBreakpointVisitor visitor = new LineBreakpointVisitor();
                                // Each document is compiled alone. getMatchingElement then selects
                                // from the compile output the unit matching the URI string that
                                // was also set as the source's known name, so the two toString()
                                // calls must stay in step.
                                final CodeUnit codeUnit =
                                        CodeUnits.getMatchingElement(
                                                compilerService
                                                        .addSourceFiles(
                                                                SourceFile.builder()
                                                                        .setBody(doc.getSource())
                                                                        .setKnownName(
                                                                                doc
                                                                                        .getUri()
                                                                                        .toString())
                                                                        .setNamespace(
                                                                                Namespaces.create(
                                                                                        entry.getKey()))
                                                                        .build())
                                                        .compileByPassValidation(),
                                                doc.getUri().toString());
                                // The visitor runs over the compiled unit here, and its mapping is
                                // read only afterwards.
                                codeUnit.additionalValidate(visitor);
                                final Map<String, TreeSet<Integer>> lineNumberMapping =
                                        visitor.getLineNumberMapping();
                                // Produces one entry per typeref found in the file, each holding
                                // the ascending set of lines the visitor recorded for it; two
                                // types in one file give two entries sharing apexUri.
                                for (String typeref : lineNumberMapping.keySet()) {
                                    result.add(
                                            new LineBreakpointInfo(
                                                    apexUri,
                                                    typeref,
                                                    lineNumberMapping.get(typeref)));
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Callers must null-check the result, and entries gathered from earlier files before
            // the failure are dropped.
            logger.error("Error trying to get line breakpoint info", e);
            // breakpoint locations can't be discovered
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletableFuture<List<ExceptionBreakpointInfo>> exceptionBreakpoints() {
        final List<ExceptionBreakpointInfo> result = Lists.newArrayList();
        try {
            Map<String, Set<URI>> apexUris = sfdxProjectUtil.getSfdxFiles();
            for (Map.Entry<String, Set<URI>> entry : apexUris.entrySet()) {
                for (URI apexUri : entry.getValue()) {
                    Optional<Document> optDoc = apexDocumentService.retrieve(apexUri);

                    optDoc.ifPresent(
                            doc -> {
                                final ExceptionBreakpointVisitor visitor =
                                        new ExceptionBreakpointVisitor();
                                final CodeUnit codeUnit =
                                        CodeUnits.getMatchingElement(
                                                compilerService
                                                        .addSourceFiles(
                                                                SourceFile.builder()
                                                                        .setBody(doc.getSource())
                                                                        .setKnownName(
                                                                                doc
                                                                                        .getUri()
                                                                                        .toString())
                                                                        .setNamespace(
                                                                                Namespaces.create(
                                                                                        entry.getKey()))
                                                                        .build())
                                                        .compileByPassValidation(),
                                                doc.getUri().toString());
                                codeUnit.additionalValidate(visitor);
                                final Map<String, String> userDefinedExceptions =
                                        visitor.getUserDefinedExceptions();
                                // One entry per user-defined exception type: the map key is the
                                // typeref, and its value becomes the entry's third argument.
                                for (String typeref : userDefinedExceptions.keySet()) {
                                    result.add(
                                            new ExceptionBreakpointInfo(
                                                    apexUri,
                                                    typeref,
                                                    userDefinedExceptions.get(typeref)));
                                }
                            });
                }
            }

            // add the System exception types known to the index
            final ApexIndex apexIndex = apexIndexProvider.get();
            // The read lock is held for the index search and the label filtering, and
            // try-with-resources releases it even if they throw.
            try (final IReader ignored = apexIndex.getNd().acquireReadLock()) {
                // Case-insensitive prefix search on Apex names, so any indexed type under
                // "System." comes back, not only exceptions.
                List<ApexTypeId> typeIds = apexIndex.fuzzyFindTypeIds(SYSTEM_DOT);
                final List<CompletionItem> completionItems =
                        CompletionItemTransformer.transform("", typeIds);
                for (CompletionItem completionItem : completionItems) {
                    if (completionItem.getLabel().endsWith(EXCEPTION_NAME_SUFFIX)) {
                        // System entries have no source URI; a label FooException yields the
                        // typeref EXCEPTION_TYPEREF_PREFIX + FooException and the name
                        // System.FooException.
                        result.add(
                                new ExceptionBreakpointInfo(
                                        null,
                                        EXCEPTION_TYPEREF_PREFIX + completionItem.getLabel(),
                                        SYSTEM_DOT + completionItem.getLabel()));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error trying to get exception breakpoint info ", e);
            return CompletableFuture.completedFuture(null);
        }

        // Sorting runs after both sources are merged, so user and System exceptions are
        // interleaved by label rather than grouped.
        result.sort(Comparator.comparing(ExceptionBreakpointInfo::getLabel));
        return CompletableFuture.completedFuture(result);
    }
}
