package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/** Receives each written name of a type with the type it names. */
public interface TypeUsageSiteProcessor {
    /**
     * refName is the name as written; location covers that name alone.
     */
    void processSite(String refName, TypeInfo type, Location location);
}
