package apex.jorje.lsp.api.symbols;

import apex.jorje.semantic.symbol.resolver.SymbolProvider;

/** Looks up types outside the compile batch in the index, cached by lower-case Apex name. */
public interface CachingSymbolProvider extends SymbolProvider {
    /**
     * The key must already be lower case, since entries are cached under that form.
     */
    void invalidate(String lowerCaseApexName);

    void invalidateAll();
}
