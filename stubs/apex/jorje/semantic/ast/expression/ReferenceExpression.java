// Stand-in for the Apex compiler's API: a chain of names (a.b, Foo.X, the Foo of Foo.bar()); its location spans the chain.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;

public class ReferenceExpression extends Expression {
  private final List<Identifier> names;
  private final List<Variable> variables;
  private final TypeInfo type;

  public ReferenceExpression(Location loc, List<Identifier> names, List<Variable> variables, TypeInfo type, TypeInfo expressionType) {
    super(loc, expressionType);
    this.names = names;
    this.variables = variables;
    this.type = type;
  }

  public List<Identifier> getNames() { return names; }
  public List<Variable> getVariables() { return variables; }
  public TypeInfo getType() { return type; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
