/*
 * Relies on the walk calling visit for each class node. Because visit returns true, nested classes
 * are reached as well. The map fills as a side effect and is read through the getter after the
 * walk.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the exception classes of a file, inner ones too: bytecode name -> Apex name. */
public class ExceptionBreakpointVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Insertion order follows the walk. A repeated bytecode name keeps its first position but
     * takes the latest Apex name.
     */
    private final Map<String, String> userDefinedExceptions = new LinkedHashMap<>();

    public Map<String, String> getUserDefinedExceptions() {
        return userDefinedExceptions;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        // A class whose defining type is unresolved is skipped instead of failing.
        if (node.getDefiningType() != null && ExceptionTypeInfoUtil.isException(node.getDefiningType())) {
            userDefinedExceptions.put(node.getDefiningType().getBytecodeName(), node.getDefiningType().getApexName());
        }
        // Returning true lets the walk descend, so exception classes declared inside other classes
        // are recorded too.
        return true;
    }
}
