/*
 * Immutable snapshot of a document's URI and text that turns a 0-based line number into the
 * character offset where that line starts, by counting '\n' characters only.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;

/** The text of one document at the time it was retrieved. */
public class ApexDocument implements Document {
    private final URI uri;
    private final String source;

    public ApexDocument(URI uri, String source) {
        this.uri = uri;
        this.source = source;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public int getLineOffset(int line) throws BadLocationException {
        int offset = 0;
        for (int i = 0; i < line; i++) {
            int newLine = source.indexOf('\n', offset);
            if (newLine < 0) {
                throw new BadLocationException("Line " + line + " is past the end of " + uri);
            }
            offset = newLine + 1;
        }
        // A negative line skips the loop, so it is rejected here rather than returning 0.
        if (line < 0) {
            throw new BadLocationException("Negative line " + line + " in " + uri);
        }
        return offset;
    }
}
