// Stand-in for the Apex compiler's API: this.m(...); its location is the called name.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import java.util.Optional;

public class ThisMethodCallExpression extends Expression {
  private final Identifier identifier;
  private final MethodInfo method;

  public ThisMethodCallExpression(Identifier identifier, MethodInfo method) {
    super(identifier.getLoc(), method == null ? null : method.getReturnType());
    this.identifier = identifier;
    this.method = method;
  }

  public Identifier getIdentifier() { return identifier; }
  public Optional<MethodInfo> getMethod() { return Optional.ofNullable(method); }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
