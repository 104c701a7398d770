/*
 * Creates the AST visitors whose scopes are FieldNameConflictScope, MethodNameConflictScope and
 * InnerUserClassScope, one factory method for each kind.
 */
package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.impl.visitors.FieldNameConflictScope;
import apex.jorje.lsp.impl.visitors.InnerUserClassScope;
import apex.jorje.lsp.impl.visitors.MethodNameConflictScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;

public interface VisitorFactory {
    AstVisitor<FieldNameConflictScope> createFieldNameConflictVisitor();

    AstVisitor<MethodNameConflictScope> createMethodNameConflictVisitor();

    AstVisitor<InnerUserClassScope> createInnerUserClassVisitor();
}
