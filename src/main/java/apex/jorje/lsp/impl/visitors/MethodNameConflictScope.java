/*
 * Plugs into the enclosing-scope walk. Each class entered is flagged when it is an inner type that
 * declares a method whose signature is equivalent to the given one. After the walk, the innermost
 * flagged frame around the offset is returned. Top-level classes are never flagged.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import java.util.Optional;

/** Finds the innermost inner class around the offset that has a method equivalent to the signature. */
public class MethodNameConflictScope extends StandardVisitorFactory.EnclosingScope {
    private final Signature signature;

    public MethodNameConflictScope(Signature signature, int offset) {
        super(offset);
        this.signature = signature;
    }

    public Optional<AstNode> getInnerClassHavingConflict() {
        return innermostConflict();
    }

    @Override
    boolean hasConflict(UserClass node) {
        // A class with an unresolved defining type is never a conflict.
        return node.getDefiningType() != null
                && TypeInfoUtil.isInnerType(node.getDefiningType())
                && node.getDefiningType().methods().all().stream()
                        .anyMatch(m -> SignatureEquivalence.isEquivalent(m.getSignature(), signature));
    }
}
