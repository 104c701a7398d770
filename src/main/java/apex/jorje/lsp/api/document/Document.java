package apex.jorje.lsp.api.document;

import apex.jorje.lsp.impl.document.BadLocationException;

import java.net.URI;

/**
 * A URI with its text; offsets count characters of getSource.
 */
public interface Document {
    URI getUri();

    String getSource();

    /** The character offset at which the 0-based line starts. */
    int getLineOffset(int line) throws BadLocationException;
}
