/*
 * Reports an error by logging it at info level and sending it to the client as an Error-type
 * showMessage notification.
 */
package apex.jorje.lsp.impl.error;

import apex.jorje.lsp.api.error.ErrorHandler;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.services.LanguageClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientErrorHandler implements ErrorHandler {
    private static final Logger logger = LoggerFactory.getLogger(ClientErrorHandler.class);

    @Override
    public void showError(LanguageClient client, String message) {
        logger.info("Error shown to the user: {}", message);
        // When no client is connected yet, the message is only logged.
        if (client != null) {
            client.showMessage(new MessageParams(MessageType.Error, message));
        }
    }
}
