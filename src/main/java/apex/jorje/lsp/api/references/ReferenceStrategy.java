/*
 * Finds the locations that refer to the symbol at a text document position.
 */
package apex.jorje.lsp.api.references;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public interface ReferenceStrategy {
    List<? extends Location> provideReferences(TextDocumentPositionParams params);
}
