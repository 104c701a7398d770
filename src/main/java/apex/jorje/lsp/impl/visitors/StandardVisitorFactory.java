/*
 * Builds the visitors used for rename conflict checks and for locating a class node. The two
 * conflict visitors share one walk. Entering a class pushes a frame marked by the scope's
 * hasConflict. Entering a method checks the offset and then pushes an unmarked frame, and variable
 * uses let the scope mark the innermost method. Every name-bearing node checks the offset and, on
 * a hit, snapshots the current stack. After the walk, the scope picks the innermost marked frame
 * of that snapshot. The class-locating visitor stores each class whose defining type is equivalent
 * to the wanted one.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

public class StandardVisitorFactory implements VisitorFactory {

    @Override
    public AstVisitor<FieldNameConflictScope> createFieldNameConflictVisitor() {
        // The type parameter alone picks the scope kind. The same walker serves both visitors, and
        // the behaviour comes from the scope's overrides.
        return new EnclosingVisitor<>();
    }

    @Override
    public AstVisitor<MethodNameConflictScope> createMethodNameConflictVisitor() {
        return new EnclosingVisitor<>();
    }

    @Override
    public AstVisitor<InnerUserClassScope> createInnerUserClassVisitor() {
        return new AstVisitor<InnerUserClassScope>() {
            @Override
            public boolean visit(UserClass node, InnerUserClassScope scope) {
                // Each equivalent class overwrites the stored one, so the last one visited is
                // kept.
                if (TypeInfoEquivalence.isEquivalent(node.getDefiningType(), scope.getType())) {
                    scope.setUserClass(node);
                }
                return true;
            }
        };
    }

    /**
     * State of a walk that keeps the classes and methods around each node, and remembers those
     * around the name at the offset. A class or method is a conflict when the scope says so.
     */
    abstract static class EnclosingScope {
        private final int offset;
        /**
         * Innermost frame first: ArrayDeque.push adds at the head, and streams iterate from the
         * head.
         */
        private final Deque<Frame> stack = new ArrayDeque<>();
        /**
         * Copy of the stack at the latest hit, innermost first. Frames are shared, not copied, so
         * a method marked after the hit still shows as marked here.
         */
        private List<Frame> atOffset = new ArrayList<>();

        EnclosingScope(int offset) {
            this.offset = offset;
        }

        abstract boolean hasConflict(UserClass node);

        /** A variable declared or used in the current method. */
        void variable(Variable variable) {}

        void push(AstNode node, boolean conflict) {
            stack.push(new Frame(node, conflict));
        }

        void pop() {
            stack.pop();
        }

        /** Marks the innermost method around the current node as a conflict. */
        void markMethod() {
            // Takes the first Method frame from the top, which is the innermost. With no method on
            // the stack, nothing is marked.
            stack.stream().filter(f -> f.node instanceof Method).findFirst().ifPresent(f -> f.conflict = true);
        }

        void hit(Location loc) {
            // The end is exclusive here, unlike the reference lookup. A later hit replaces an
            // earlier one, so the last visited node containing the offset decides.
            if (loc != null && loc.getStartIndex() <= offset && offset < loc.getEndIndex()) {
                atOffset = new ArrayList<>(stack);
            }
        }

        /** The innermost conflicting class or method around the offset. */
        Optional<AstNode> innermostConflict() {
            // Read after the walk, so that locals declared after the offset count too.
            return atOffset.stream().filter(f -> f.conflict).map(f -> f.node).findFirst();
        }

        private static final class Frame {
            final AstNode node;
            /**
             * Mutable so that markMethod can flag a method after its frame has been pushed.
             */
            boolean conflict;

            Frame(AstNode node, boolean conflict) {
                this.node = node;
                this.conflict = conflict;
            }
        }
    }

    private static class EnclosingVisitor<S extends EnclosingScope> extends AstVisitor<S> {
        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public boolean visit(UserClass node, S scope) {
            // A class frame's mark is decided once, at entry.
            scope.push(node, scope.hasConflict(node));
            return true;
        }

        @Override
        public void visitEnd(UserClass node, S scope) {
            scope.pop();
        }

        @Override
        public boolean visit(Method node, S scope) {
            // The hit comes before the push. When the offset falls in the method's own location,
            // the snapshot holds only the enclosing classes, not the method itself.
            scope.hit(node.getLoc());
            scope.push(node, false);
            return true;
        }

        @Override
        public void visitEnd(Method node, S scope) {
            scope.pop();
        }

        @Override
        public boolean visit(VariableExpression node, S scope) {
            scope.hit(node.getLoc());
            // Unresolved variables are not passed to the scope.
            if (node.getVariable() != null) {
                scope.variable(node.getVariable());
            }
            return true;
        }

        @Override
        public boolean visit(ReferenceExpression node, S scope) {
            scope.hit(node.getLoc());
            return true;
        }

        @Override
        public boolean visit(Property node, S scope) {
            scope.hit(node.getLoc());
            return true;
        }

        @Override
        public boolean visit(MethodCallExpression node, S scope) {
            scope.hit(node.getLoc());
            return true;
        }

        @Override
        public boolean visit(ThisMethodCallExpression node, S scope) {
            scope.hit(node.getLoc());
            return true;
        }

        @Override
        public boolean visit(SuperMethodCallExpression node, S scope) {
            scope.hit(node.getLoc());
            return true;
        }
    }
}
