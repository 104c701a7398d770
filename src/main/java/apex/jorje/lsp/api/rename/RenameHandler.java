package apex.jorje.lsp.api.rename;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/** Each check returns the message to show when the rename must not happen. */
public interface RenameHandler {
    /**
     * The edits to apply once none of the checks returns a message.
     */
    List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges();

    Optional<String> getConflictError();

    Optional<String> canBeRenamed();

    Optional<String> isIdentifierNameInvalid();
}
