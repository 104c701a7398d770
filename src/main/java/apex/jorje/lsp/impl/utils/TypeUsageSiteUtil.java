package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * Pairs each written name of a type with the type it names: the last name gets the type, earlier
 * names its enclosing types (a namespace prefix gets nothing), type arguments recurse.
 */
public final class TypeUsageSiteUtil {
    private TypeUsageSiteUtil() {}

    public static void processTypeUsageSite(TypeRef typeRef, TypeInfo type, TypeUsageSiteProcessor processor) {
        // A null TypeRef or type makes no calls at all.
        if (typeRef == null || type == null) {
            return;
        }
        processTypeUsageSite(typeRef.getNames(), type, processor);
        List<TypeRef> refArguments = typeRef.getTypeArguments();
        List<TypeInfo> typeArguments = type.getTypeArguments();
        // Arguments pair by position, and the walk stops at the shorter list, so extra written or
        // resolved arguments get no call.
        for (int i = 0; i < Math.min(refArguments.size(), typeArguments.size()); i++) {
            processTypeUsageSite(refArguments.get(i), typeArguments.get(i), processor);
        }
    }

    public static void processTypeUsageSite(List<Identifier> names, TypeInfo type, TypeUsageSiteProcessor processor) {
        TypeInfo current = type;
        // Walks from the last name outward and stops once no enclosing type is left. For
        // ns.Outer.Inner, Inner gets the type, Outer its enclosing type, and ns gets nothing when
        // Outer has no enclosing type.
        for (int i = names.size() - 1; i >= 0 && current != null; i--) {
            Identifier name = names.get(i);
            processor.processSite(name.getValue(), current, name.getLoc());
            current = current.getEnclosingType();
        }
    }
}
