/*
 * Walks a file's tree with a stack of line sets. Entering a class, interface, enum or trigger
 * pushes that type's set, and leaving it pops the set. Each statement, local declaration and
 * initialized field adds its start line to the innermost enclosing type. So the lines of an inner
 * type go to the inner type's own entry, not to the outer one. Results are read through the getter
 * once the walk is over.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/** Collects, per type of a file (by bytecode name), the lines where a statement starts. */
public class LineBreakpointVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Sorted line sets keyed by bytecode name, in the order types are first entered. A type
     * entered twice shares one set through computeIfAbsent.
     */
    private final Map<String, TreeSet<Integer>> lineNumberMapping = new LinkedHashMap<>();
    /**
     * The innermost type's set is on top. Each set is the same object held in the mapping, so
     * adding to the top updates the result directly.
     */
    private final Deque<TreeSet<Integer>> types = new ArrayDeque<>();

    public Map<String, TreeSet<Integer>> getLineNumberMapping() {
        return lineNumberMapping;
    }

    @Override
    protected boolean defaultVisit() {
        // Descends into every node kind, so statements nested at any depth are reached.
        return true;
    }

    private boolean enter(Compilation node) {
        types.push(lineNumberMapping.computeIfAbsent(node.getDefiningType().getBytecodeName(), k -> new TreeSet<>()));
        return true;
    }

    private void addLine(Location loc) {
        // A node with no location, or one met outside any type (empty stack), adds nothing. A line
        // seen twice collapses to one entry in the set.
        if (loc != null && !types.isEmpty()) {
            types.peek().add(loc.getLine());
        }
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        return enter(node);
    }

    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        types.pop();
    }

    @Override
    public boolean visit(UserInterface node, AdditionalPassScope scope) {
        return enter(node);
    }

    @Override
    public void visitEnd(UserInterface node, AdditionalPassScope scope) {
        types.pop();
    }

    @Override
    public boolean visit(UserEnum node, AdditionalPassScope scope) {
        return enter(node);
    }

    @Override
    public void visitEnd(UserEnum node, AdditionalPassScope scope) {
        types.pop();
    }

    @Override
    public boolean visit(UserTrigger node, AdditionalPassScope scope) {
        return enter(node);
    }

    @Override
    public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
        types.pop();
    }

    @Override
    public boolean visit(Statement node, AdditionalPassScope scope) {
        addLine(node.getLoc());
        return true;
    }

    @Override
    public boolean visit(VariableDeclaration node, AdditionalPassScope scope) {
        addLine(node.getLoc());
        return true;
    }

    @Override
    public boolean visit(FieldDeclaration node, AdditionalPassScope scope) {
        // Children: the name, then the initializer if any; only an initializer runs code.
        if (node.getChildren().size() > 1) {
            addLine(node.getLoc());
        }
        return true;
    }
}
