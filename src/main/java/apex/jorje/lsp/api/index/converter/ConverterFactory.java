/*
 * Creates a TypeInfoConverter that writes types into the given resource file of the index.
 */
package apex.jorje.lsp.api.index.converter;

import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;

public interface ConverterFactory {
    TypeInfoConverter createTypeInfoConverter(ApexResourceFile resourceFile);
}
