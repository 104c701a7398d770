/*
 * Serves document text to the rest of the server. Client notifications keep an in-memory map of
 * open documents keyed by standardized URI. Retrieve prefers that text and falls back to reading a
 * local file as UTF-8. Namespace lookup gives the sfdx project's namespace when a file lies under
 * one of its package directories, and the empty string otherwise.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.document.ApexDocument;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the text of open documents (full sync); other documents are read from disk. */
public class ApexDocumentStore implements ApexDocumentService, DocumentLifecycleHandler {
    private static final Logger logger = LoggerFactory.getLogger(ApexDocumentStore.class);

    /**
     * Every access passes keys through VSCode.standardizeUri, so differently spelled URIs of one
     * file share an entry.
     */
    private final Map<String, String> openDocuments = new ConcurrentHashMap<>();
    private final SfdxProjects sfdxProjects;

    @Inject
    public ApexDocumentStore(SfdxProjects sfdxProjects) {
        this.sfdxProjects = sfdxProjects;
    }

    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {
        openDocuments.put(VSCode.standardizeUri(params.getTextDocument().getUri()), params.getTextDocument().getText());
    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
        List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
        if (!changes.isEmpty()) {
            // Only the last change is kept. Under full sync each event carries the whole text, so
            // the last event is the current text. An empty change list leaves the stored text
            // unchanged.
            openDocuments.put(VSCode.standardizeUri(params.getTextDocument().getUri()),
                    changes.get(changes.size() - 1).getText());
        }
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {
        openDocuments.remove(VSCode.standardizeUri(params.getTextDocument().getUri()));
    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {}

    @Override
    public Optional<Document> retrieve(URI uri) {
        // Open text wins over disk, so unsaved edits are what callers see.
        String text = openDocuments.get(VSCode.standardizeUri(uri.toString()));
        if (text != null) {
            return Optional.of(new ApexDocument(uri, text));
        }
        try {
            // Only file URIs that name a regular file are read. Paths.get can throw for URIs it
            // cannot map, and that is caught below as a RuntimeException.
            if ("file".equals(uri.getScheme()) && Files.isRegularFile(Paths.get(uri))) {
                return Optional.of(new ApexDocument(uri, new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8)));
            }
        } catch (IOException | RuntimeException e) {
            // A failed read is logged and then treated as an absent document.
            logger.error("Unable to read {}", uri, e);
        }
        return Optional.empty();
    }

    @Override
    public String retrieveNamespace(URI uri) {
        try {
            // Paths.get throws for a non-file URI, and the catch turns that into the empty
            // namespace.
            Path path = Paths.get(uri);
            // No project, or a path outside every package directory, also yields the empty string.
            return sfdxProjects.constructSfdxProject()
                    .filter(project -> project.isUnderPackageDirectory(path))
                    .map(SfdxProject::getNamespace)
                    .orElse("");
        } catch (RuntimeException e) {
            return "";
        }
    }
}
