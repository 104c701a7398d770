/*
 * Checked exception for a line number that lies outside a document.
 */
package apex.jorje.lsp.impl.document;

public class BadLocationException extends Exception {
    public BadLocationException(String message) {
        super(message);
    }
}
