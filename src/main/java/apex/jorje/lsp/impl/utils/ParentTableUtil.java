/*
 * Drives a ParentTableVisitor over a class or interface declaration. It visits the declaration
 * node first, then the written super type paired with the resolved super type, then each written
 * interface paired with a resolved interface. The walk stops as soon as a visit returns false, or
 * after the node visit when the declaration has no defining type. A written reference that cannot
 * be matched to a resolved type is skipped, and the walk continues.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** Walks a declaration and the super type and interfaces written on it, each with its resolved type. */
public final class ParentTableUtil {
    private ParentTableUtil() {}

    /**
     * Both entry points share one walk and differ only in the node type they accept.
     */
    public static void walkUserClassParentTable(UserClass node, ParentTableVisitor visitor) {
        walk(node, visitor);
    }

    public static void walkInterfaceParentTable(UserInterface node, ParentTableVisitor visitor) {
        walk(node, visitor);
    }

    private static void walk(Compilation node, ParentTableVisitor visitor) {
        if (!visitor.visit(node) || node.getDefiningType() == null) {
            return;
        }
        TypeInfo type = node.getDefiningType();
        Optional<TypeRef> superTypeRef = type.getCodeUnitDetails().getSuperTypeRef();
        TypeInfo superType = type.parents().superType();
        // The super type is visited only when one is written and it resolved, so an implicit
        // parent is never visited.
        if (superTypeRef.isPresent() && superType != null && !visitor.visit(superTypeRef.get(), superType)) {
            return;
        }
        List<TypeRef> refs = type.getCodeUnitDetails().getInterfaceTypeRefs();
        List<TypeInfo> interfaces = type.parents().immediateInterfaces();
        for (int i = 0; i < refs.size(); i++) {
            // Unresolved interfaces may be missing from the resolved list: pair by position only
            // when both lists line up, else by written name.
            TypeInfo match = refs.size() == interfaces.size() ? interfaces.get(i) : findByName(refs.get(i), interfaces);
            // An unmatched reference is skipped without stopping the walk.
            if (match != null && !visitor.visit(refs.get(i), match)) {
                return;
            }
        }
    }

    private static TypeInfo findByName(TypeRef ref, List<TypeInfo> interfaces) {
        // Example: the written name IFoo matches the Apex name ns.IFoo through the dot suffix, and
        // ns.IFoo matches it exactly. The comparison ignores case, and the first match wins.
        String written = ref.getNames().stream().map(Identifier::getValue).collect(Collectors.joining(".")).toLowerCase();
        return interfaces.stream()
                .filter(t -> {
                    String name = t.getApexName().toLowerCase();
                    return name.equals(written) || name.endsWith("." + written);
                })
                .findFirst()
                .orElse(null);
    }
}
