package apex.jorje.lsp.api.error;

import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Implementations get the client with each call instead of holding it.
 */
public interface ErrorHandler {
    /** Shows the message to the user as an error (window/showMessage). */
    void showError(LanguageClient client, String message);
}
