/*
 * Default ConverterFactory: it keeps no state and builds a new TypeInfoConverter, bound to the
 * given resource file, on every call.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;

import com.google.inject.Inject;

public class StandardConverterFactory implements ConverterFactory {
  @Inject
  public StandardConverterFactory() {}

  @Override
  public TypeInfoConverter createTypeInfoConverter(ApexResourceFile resourceFile) {
    return new TypeInfoConverter(resourceFile);
  }
}
