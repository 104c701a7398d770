// Stand-in for the Apex compiler's API: a call m(...) or q.m(...) (the qualifier is the first child); its location is the called name.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import java.util.Optional;

public class MethodCallExpression extends Expression {
  private final Identifier identifier;
  private final MethodInfo method;
  private final ReferenceContext context;

  public MethodCallExpression(Identifier identifier, MethodInfo method, IdentifierContext previous) {
    super(identifier.getLoc(), method == null ? null : method.getReturnType());
    this.identifier = identifier;
    this.method = method;
    this.context = new ReferenceContext(previous);
  }

  public Identifier getIdentifier() { return identifier; }
  public Optional<MethodInfo> getMethod() { return Optional.ofNullable(method); }
  public ReferenceContext getReferenceContext() { return context; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
