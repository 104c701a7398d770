/*
 * Receives the workspace notifications for a changed configuration and for changed watched files,
 * with the client's parameters.
 */
package apex.jorje.lsp.api.workspace;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;

public interface WorkspaceChangeListener {
    void didChangeConfiguration(DidChangeConfigurationParams didChangeConfigurationParams);

    void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams);
}
