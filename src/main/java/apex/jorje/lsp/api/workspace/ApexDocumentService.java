package apex.jorje.lsp.api.workspace;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;
import java.util.Optional;

/**
 * Reads documents for the server; open editor text takes precedence over the file on disk.
 */
public interface ApexDocumentService {
    /** The open text of the document, else the file on disk, else empty. */
    Optional<Document> retrieve(URI uri);

    /** The namespace of the sfdx project, "" when it has none. */
    String retrieveNamespace(URI uri);
}
