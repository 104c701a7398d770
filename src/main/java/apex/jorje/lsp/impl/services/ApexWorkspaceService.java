/*
 * Hands the LSP workspace notifications, configuration changes and watched-file changes, to the
 * injected WorkspaceChangeListener with their params unchanged. It handles nothing itself and
 * keeps no data besides the listener.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;

import com.google.inject.Inject;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

public class ApexWorkspaceService implements WorkspaceService {
    private final WorkspaceChangeListener listener;

    @Inject
    public ApexWorkspaceService(WorkspaceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        listener.didChangeConfiguration(params);
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        listener.didChangeWatchedFiles(params);
    }
}
