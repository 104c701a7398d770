/*
 * Holds two values written through setters and read by other components. Volatile fields make a
 * value written on one thread visible to readers on others. Both stay null until set.
 */
package apex.jorje.lsp.impl.workspace;

import org.eclipse.lsp4j.services.LanguageClient;

/** The workspace root, known after initialize, and the connected client. */
public class ServerSetup {
    private volatile String rootPath;
    private volatile LanguageClient languageClient;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public LanguageClient getLanguageClient() {
        return languageClient;
    }

    public void setLanguageClient(LanguageClient languageClient) {
        this.languageClient = languageClient;
    }
}
