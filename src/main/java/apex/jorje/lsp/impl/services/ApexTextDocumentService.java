/*
 * Receives LSP text document requests and hands each to a collaborator. Lifecycle events go to the
 * document store and then to the indexer. Code lens, references and rename requests are answered
 * by their providers on the calling thread and wrapped in futures that are already complete. The
 * class keeps no state beyond the injected collaborators.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.impl.index.ApexIndexer;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.services.TextDocumentService;

/** Document events go to the document store first, so that the indexer reads the new text. */
public class ApexTextDocumentService implements TextDocumentService {
    private final DocumentLifecycleHandler documentStore;
    private final ApexIndexer indexer;
    private final CodeLensProvider codeLensProvider;
    private final ReferenceStrategy referenceStrategy;
    private final RenameProvider renameProvider;

    /**
     * All collaborators come from injection; none is checked for null.
     */
    @Inject
    public ApexTextDocumentService(DocumentLifecycleHandler documentStore, ApexIndexer indexer,
            CodeLensProvider codeLensProvider, ReferenceStrategy referenceStrategy, RenameProvider renameProvider) {
        this.documentStore = documentStore;
        this.indexer = indexer;
        this.codeLensProvider = codeLensProvider;
        this.referenceStrategy = referenceStrategy;
        this.renameProvider = renameProvider;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        documentStore.handleDidOpen(params);
        // The indexer runs on the same thread after the store; if the store throws, the indexer is
        // not called for that event.
        indexer.handleDidOpen(params);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        documentStore.handleDidChange(params);
        indexer.handleDidChange(params);
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        documentStore.handleDidClose(params);
        indexer.handleDidClose(params);
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        documentStore.handleDidSave(params);
        indexer.handleDidSave(params);
    }

    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
        // The lenses are computed before this returns, so the caller's thread does the work and
        // the future is already complete.
        return CompletableFuture.completedFuture(codeLensProvider.provideCodeLenses(params));
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        // Same as code lenses: the provider runs now, and a null result completes the future with
        // null.
        return CompletableFuture.completedFuture(referenceStrategy.provideReferences(params));
    }

    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
        // The whole workspace edit is built before returning, in the same way as references.
        return CompletableFuture.completedFuture(renameProvider.provideRename(params));
    }
}
