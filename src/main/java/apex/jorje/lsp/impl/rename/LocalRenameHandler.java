/*
 * Renames a local variable or parameter within one code unit. The edits are the variable's
 * reference locations in that unit, each replaced by the new name and sent as a single document
 * edit. The conflict check walks the unit's syntax tree and groups local variable uses by their
 * enclosing method. A conflict is reported when a group that uses the renamed variable also uses
 * another local with the new name, compared without case. Name validity is left to the compiler's
 * identifier validator.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.ReferenceLocationsUtil;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.services.I18nSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/** Rename of a local variable or parameter: every place of it lies in its own file. */
public class LocalRenameHandler implements RenameHandler {
    private final LocalInfo local;
    private final CodeUnit codeUnit;
    private final RenameParams renameParams;

    LocalRenameHandler(LocalInfo local, CodeUnit codeUnit, RenameParams renameParams) {
        this.local = local;
        this.codeUnit = codeUnit;
        this.renameParams = renameParams;
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        // Each reference location becomes a text edit that replaces its range with the new name.
        List<TextEdit> edits = ReferenceLocationsUtil.getVariableReferenceLocations(codeUnit, local).stream()
                .map(loc -> new TextEdit(Locations.Ranges.from(loc), renameParams.getNewName()))
                .collect(Collectors.toList());
        List<Either<TextDocumentEdit, ResourceOperation>> changes = new ArrayList<>();
        // The version passed is null, so the edit is not tied to a document version.
        changes.add(Either.forLeft(new TextDocumentEdit(
                new VersionedTextDocumentIdentifier(codeUnit.getSourceFile().getKnownName(), null), edits)));
        return changes;
    }

    /** A conflict when another local or parameter of the same method already has the new name. */
    @Override
    public Optional<String> getConflictError() {
        String newName = renameParams.getNewName();
        // Renaming to the same name in any case cannot conflict, so the tree walk is skipped.
        if (newName.equalsIgnoreCase(local.getName())) {
            return Optional.empty();
        }
        // The locals seen in each method; those outside any method (e.g. a trigger body) under null.
        Map<AstNode, List<Variable>> localsByMethod = new HashMap<>();
        // A stack of enclosing methods whose top is the innermost one; peek gives null outside any
        // method.
        Deque<AstNode> methods = new ArrayDeque<>();
        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                // Returning true descends into every node kind, so variable uses nested anywhere
                // are reached.
                return true;
            }

            @Override
            public boolean visit(Method node, NoopScope scope) {
                methods.push(node);
                return true;
            }

            @Override
            public void visitEnd(Method node, NoopScope scope) {
                // Popping on exit keeps the stack top on the method that encloses the current
                // node.
                methods.pop();
            }

            @Override
            public boolean visit(VariableExpression node, NoopScope scope) {
                Variable variable = node.getVariable();
                if (variable != null && variable.getMemberType() == Member.Type.LOCAL) {
                    // HashMap accepts a null key, so uses outside any method are grouped together
                    // under null.
                    localsByMethod.computeIfAbsent(methods.peek(), k -> new ArrayList<>()).add(variable);
                }
                return true;
            }
        }, NoopScope.get());
        // Only locals seen in a variable expression are compared. If method m uses locals count
        // and total and count is renamed to total, m's group holds total, so there is a conflict.
        boolean conflict = localsByMethod.values().stream()
                .filter(locals -> locals.stream().anyMatch(v -> ReferenceLocationsUtil.isSameVariable(v, local)))
                .flatMap(List::stream)
                .anyMatch(v -> v.getName().equalsIgnoreCase(newName) && !ReferenceLocationsUtil.isSameVariable(v, local));
        return conflict ? Optional.of(I18nSupport.getLabel("new.name.local.conflict")) : Optional.empty();
    }

    @Override
    public Optional<String> canBeRenamed() {
        // No local is refused for renaming here.
        return Optional.empty();
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is checked as a VARIABLE identifier against the variable's defining type,
        // and the validator's error text is returned as is.
        Result<Void> result = IdentifierValidator.get().validate(
                local.getDefiningType(), renameParams.getNewName(), IdentifierValidator.Type.VARIABLE, false, false);
        return result.hasError() ? Optional.of(result.getError()) : Optional.empty();
    }
}
