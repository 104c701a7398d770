package apex.jorje.lsp.impl.utils;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.symbol.type.TypeInfo;

/** Receives a type declaration, then each written extends/implements type; false stops the walk. */
public interface ParentTableVisitor {
    boolean visit(Compilation node);

    /**
     * ParentTableUtil calls this only with a resolved type.
     */
    boolean visit(TypeRef typeRef, TypeInfo typeInfo);
}
