// Stand-in for the Apex compiler's API: one name (unqualified, a declared name, or a name after a non-name expression, which is its child).
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.Variable;

public class VariableExpression extends Expression {
  private final Identifier identifier;
  private final Variable variable;
  private final ReferenceContext context;

  public VariableExpression(Identifier identifier, Variable variable, IdentifierContext previous) {
    super(identifier.getLoc(), variable == null ? null : variable.getType());
    this.identifier = identifier;
    this.variable = variable;
    this.context = new ReferenceContext(previous);
  }

  public Identifier getIdentifier() { return identifier; }
  public Variable getVariable() { return variable; }
  public ReferenceContext getContext() { return context; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
