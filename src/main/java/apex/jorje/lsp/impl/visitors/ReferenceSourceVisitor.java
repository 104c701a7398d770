/*
 * Walks a file's tree and offers each written name, with its symbol, to one matcher. The matcher
 * keeps the candidate with the shortest span containing the offset. Type names are split into
 * parts by the usage-site helper, so each part of a qualified or generic type can match on its
 * own. Member names match on the node's or the symbol's location. Class and interface nodes go
 * through a parent-table walk that reports their declaration and the type references it yields.
 * The result is read through getSymbol after the walk.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.semantic.ast.compilation.*;
import apex.jorje.semantic.ast.expression.*;
import apex.jorje.semantic.ast.member.*;
import apex.jorje.semantic.ast.statement.*;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Finds the symbol whose name is under the offset: the offset may be anywhere in the name or just
 * after its last character. The narrowest match wins; of equal ones, the first found.
 */
public class ReferenceSourceVisitor extends AstVisitor<AdditionalPassScope> {
    private final int offset;
    /**
     * The best candidate so far; it stays null until some location contains the offset.
     */
    private Either<TypeInfo, Member> symbol;
    /**
     * Span of the current candidate. Starting at the maximum lets any first match win, and the
     * strict less-than in match keeps the earlier of two equal spans.
     */
    private int symbolLength = Integer.MAX_VALUE;

    public ReferenceSourceVisitor(int offset) {
        this.offset = offset;
    }

    public Optional<Either<TypeInfo, Member>> getSymbol() {
        return Optional.ofNullable(symbol);
    }

    @Override
    protected boolean defaultVisit() {
        // Descends into every node, so names inside any expression are offered.
        return true;
    }

    private void member(Location loc, Member member) {
        // An unresolved member (null) is never offered, so it cannot displace a type name at the
        // same place.
        if (member != null) {
            match(loc, Either.forRight(member));
        }
    }

    private void type(TypeRef typeRef, TypeInfo type) {
        // The last name of the reference is matched against the type itself and earlier names
        // against its enclosing types. Type arguments recurse, and each part is checked against
        // the offset on its own.
        TypeUsageSiteUtil.processTypeUsageSite(typeRef, type, (name, t, loc) -> match(loc, Either.forLeft(t)));
    }

    private void type(List<Identifier> names, TypeInfo type) {
        TypeUsageSiteUtil.processTypeUsageSite(names, type, (name, t, loc) -> match(loc, Either.forLeft(t)));
    }

    private void match(Location loc, Either<TypeInfo, Member> candidate) {
        // Both ends are inclusive, so a cursor just past the name still matches. For example, a
        // name spanning 10 to 14 matches offsets 10 through 14. Its length 4 replaces a current
        // candidate of length 6, but not one of length 4.
        if (loc != null && loc.getStartIndex() <= offset && offset <= loc.getEndIndex()
                && loc.getEndIndex() - loc.getStartIndex() < symbolLength) {
            symbol = candidate;
            symbolLength = loc.getEndIndex() - loc.getStartIndex();
        }
    }

    private void declaration(Compilation node) {
        // A type declaration matches on the node's whole location.
        if (node.getDefiningType() != null) {
            match(node.getLoc(), Either.forLeft(node.getDefiningType()));
        }
    }

    /**
     * Adapter for the parent-table walk. It calls the same declaration and type helpers, so its
     * matches compete in the same candidate slot.
     */
    private final ParentTableVisitor parentTableVisitor = new ParentTableVisitor() {
        @Override
        public boolean visit(Compilation node) {
            declaration(node);
            return true;
        }

        @Override
        public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
            type(typeRef, typeInfo);
            return true;
        }
    };

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        ParentTableUtil.walkUserClassParentTable(node, parentTableVisitor);
        return true;
    }

    @Override
    public boolean visit(UserInterface node, AdditionalPassScope scope) {
        ParentTableUtil.walkInterfaceParentTable(node, parentTableVisitor);
        return true;
    }

    @Override
    public boolean visit(UserEnum node, AdditionalPassScope scope) {
        declaration(node);
        // Enum constants are matched as fields at their own locations. An enum whose type is
        // unresolved offers only nothing beyond its declaration check.
        if (node.getDefiningType() != null) {
            for (FieldInfo value : node.getDefiningType().fields().all()) {
                member(value.getLoc(), value);
            }
        }
        return true;
    }

    @Override
    public boolean visit(UserTrigger node, AdditionalPassScope scope) {
        declaration(node);
        // The trigger's target name is matched part by part, like any written type.
        type(node.getTargetName(), node.getTargetType());
        return true;
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        MethodInfo method = node.getMethodInfo();
        // Generated methods offer neither their name nor their return type.
        if (method.getGenerated().isUserDefined()) {
            member(node.getLoc(), method);
            type(node.getReturnTypeRef(), method.getReturnType());
        }
        return true;
    }

    @Override
    public boolean visit(Parameter node, AdditionalPassScope scope) {
        type(node.getTypeRef(), node.getType());
        // The parameter's name matches at the local's location, separately from the type written
        // before it.
        member(node.getLocalInfo().getLoc(), node.getLocalInfo());
        return true;
    }

    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        member(node.getLoc(), node.getFieldInfo());
        return true;
    }

    @Override
    public boolean visit(FieldDeclaration node, AdditionalPassScope scope) {
        type(node.getTypeNameUsed(), node.getTypeInfoUsed());
        member(node.getLoc(), node.getFieldInfo());
        return true;
    }

    @Override
    public boolean visit(VariableDeclaration node, AdditionalPassScope scope) {
        type(node.getTypeNameUsed(), node.getTypeInfoUsed());
        // As for parameters: first the written type, then the local's own location.
        member(node.getLocalInfo().getLoc(), node.getLocalInfo());
        return true;
    }

    @Override
    public boolean visit(CatchBlockStatement node, AdditionalPassScope scope) {
        // The catch type is paired with the declared variable's type.
        type(node.getTypeRef(), node.getVariable().getType());
        member(node.getVariable().getLoc(), node.getVariable());
        return true;
    }

    @Override
    public boolean visit(TypeWhenBlock node, AdditionalPassScope scope) {
        type(node.getTypeRef(), node.getType());
        // The when-branch variable matches at its own location, after the branch's type.
        member(node.getVariable().getLoc(), node.getVariable());
        return true;
    }

    @Override
    public boolean visit(WhenCases.IdentifierCase node, AdditionalPassScope scope) {
        member(node.getLoc(), node.getFieldInfo());
        return true;
    }

    @Override
    public boolean visit(VariableExpression node, AdditionalPassScope scope) {
        member(node.getLoc(), node.getVariable());
        return true;
    }

    @Override
    public boolean visit(ReferenceExpression node, AdditionalPassScope scope) {
        // Leading names name a type, the trailing ones are the resolved variables, in order.
        List<Identifier> names = node.getNames();
        List<Variable> variables = node.getVariables();
        // For example, a.b.c with two resolved variables gives leading 1: "a" is treated as type
        // names, and b and c map to variables 0 and 1. With more variables than names, leading is
        // 0 and only the first names.size() variables are used.
        int leading = Math.max(0, names.size() - variables.size());
        if (leading > 0) {
            type(names.subList(0, leading), node.getType());
        }
        for (int i = leading; i < names.size(); i++) {
            member(names.get(i).getLoc(), variables.get(i - leading));
        }
        return true;
    }

    @Override
    public boolean visit(MethodCallExpression node, AdditionalPassScope scope) {
        // An unresolved call is an empty Optional. That becomes null and offers nothing, and the
        // same holds for the this- and super-call forms below.
        member(node.getLoc(), node.getMethod().orElse(null));
        return true;
    }

    @Override
    public boolean visit(ThisMethodCallExpression node, AdditionalPassScope scope) {
        member(node.getLoc(), node.getMethod().orElse(null));
        return true;
    }

    @Override
    public boolean visit(SuperMethodCallExpression node, AdditionalPassScope scope) {
        member(node.getLoc(), node.getMethod().orElse(null));
        return true;
    }

    @Override
    public boolean visit(NewObjectExpression node, AdditionalPassScope scope) {
        // The last name stands for the constructor when it resolves (found first, so it wins
        // over the type at the same place), else for the type.
        member(node.getLoc(), node.getConstructor().orElse(null));
        type(node.getTypeRef(), node.getTypeInfo());
        return true;
    }

    private boolean collection(NewCollectionExpression node) {
        // Every list, set and map construction offers only its written type. Element types are
        // covered through the type-argument recursion.
        type(node.getTypeRef(), node.getTypeInfo());
        return true;
    }

    @Override
    public boolean visit(NewListInitExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(NewListLiteralExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(NewSetInitExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(NewSetLiteralExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(NewMapInitExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(NewMapLiteralExpression node, AdditionalPassScope scope) {
        return collection(node);
    }

    @Override
    public boolean visit(CastExpression node, AdditionalPassScope scope) {
        // The cast's written type is paired with the resolved cast type.
        type(node.getTypeRef(), node.getCastType());
        return true;
    }

    @Override
    public boolean visit(InstanceOfExpression node, AdditionalPassScope scope) {
        type(node.getTypeRef(), node.getInstanceOfType());
        return true;
    }
}
