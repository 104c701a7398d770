package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import java.util.Optional;

/**
 * Finds the innermost method or inner class around the offset that declares a local, parameter or
 * field named newName (ignoring case): a reference there would bind to it instead.
 */
public class FieldNameConflictScope extends StandardVisitorFactory.EnclosingScope {
    private final String newName;

    public FieldNameConflictScope(String newName, int offset) {
        super(offset);
        this.newName = newName;
    }

    public Optional<AstNode> getNodeHavingConflict() {
        return innermostConflict();
    }

    @Override
    boolean hasConflict(UserClass node) {
        // Only inner classes count. Field names compare ignoring case, as Apex names do.
        return node.getDefiningType() != null
                && TypeInfoUtil.isInnerType(node.getDefiningType())
                && node.getDefiningType().fields().all().stream().map(Member::getName).anyMatch(newName::equalsIgnoreCase);
    }

    @Override
    void variable(Variable variable) {
        // Every local of a method shows up in it as a name (its declaration at least).
        if (variable.getMemberType() == Member.Type.LOCAL && variable.getName().equalsIgnoreCase(newName)) {
            // Marks the innermost method on the stack; a local seen outside any method marks
            // nothing.
            markMethod();
        }
    }
}
