/*
 * Collects the source locations of one variable in a compiled unit by walking its whole AST. Each
 * variable expression, and each resolved name of a reference expression, is compared with the
 * target through isSameVariable. Locations are keyed by start index in a TreeMap, which both
 * orders them and drops duplicates. Two variables are the same by identity, or by matching member
 * kind, name ignoring case, equivalent defining type and declaration start index.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Finds every place of a variable (its declaration and each use) within one compiled file. */
public final class ReferenceLocationsUtil {
    private ReferenceLocationsUtil() {}

    /** Locations in source order, each once. */
    public static List<Location> getVariableReferenceLocations(CodeUnit codeUnit, Variable variable) {
        // When two locations start at the same offset, the one put later replaces the earlier.
        Map<Integer, Location> locations = new TreeMap<>();
        // Locals live in this file; a field may be declared elsewhere.
        Location declaration = variable instanceof LocalInfo ? declarationLoc(variable) : null;
        if (declaration != null) {
            locations.put(declaration.getStartIndex(), declaration);
        }
        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                // Every node kind is visited by default, so nested expressions are reached.
                return true;
            }

            @Override
            public boolean visit(VariableExpression node, NoopScope scope) {
                if (isSameVariable(node.getVariable(), variable)) {
                    locations.put(node.getLoc().getStartIndex(), node.getLoc());
                }
                return true;
            }

            @Override
            public boolean visit(ReferenceExpression node, NoopScope scope) {
                // The resolved variables belong to the trailing names, in order.
                List<Variable> variables = node.getVariables();
                // Example: the names a.b.c with two resolved variables give first = 1, so
                // variables 0 and 1 map to names b and c. When there are more variables than
                // names, first is negative, and the loop starts at -first so the name index never
                // drops below 0.
                int first = node.getNames().size() - variables.size();
                for (int i = Math.max(0, -first); i < variables.size(); i++) {
                    if (isSameVariable(variables.get(i), variable)) {
                        Location loc = node.getNames().get(first + i).getLoc();
                        locations.put(loc.getStartIndex(), loc);
                    }
                }
                return true;
            }
        }, NoopScope.get());
        // A copy of the map's values, in ascending start index.
        return new ArrayList<>(locations.values());
    }

    /** The same object, or the same kind, name and type declared at the same place (e.g. from another compile). */
    public static boolean isSameVariable(Variable a, Variable b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getMemberType() != b.getMemberType() || !a.getName().equalsIgnoreCase(b.getName())
                || !TypeInfoEquivalence.isEquivalent(a.getDefiningType(), b.getDefiningType())) {
            return false;
        }
        Location locA = declarationLoc(a), locB = declarationLoc(b);
        // Variables that are neither locals nor fields have no declaration location, so they match
        // only by identity.
        return locA != null && locB != null && locA.getStartIndex() == locB.getStartIndex();
    }

    private static Location declarationLoc(Variable variable) {
        if (variable instanceof LocalInfo) {
            return ((LocalInfo) variable).getLoc();
        }
        return variable instanceof FieldInfo ? ((FieldInfo) variable).getLoc() : null;
    }
}
