/*
 * Callbacks for the LSP text document sync notifications (open, change, close and save), each
 * taking the client's parameters as sent.
 */
package apex.jorje.lsp.api.document;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

public interface DocumentLifecycleHandler {
    void handleDidOpen(DidOpenTextDocumentParams params);

    void handleDidChange(DidChangeTextDocumentParams params);

    void handleDidClose(DidCloseTextDocumentParams params);

    void handleDidSave(DidSaveTextDocumentParams params);
}
