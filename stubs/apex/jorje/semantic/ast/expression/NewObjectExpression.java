// Stand-in for the Apex compiler's API: new Foo(...) (location = the type's last name).
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.Optional;

public class NewObjectExpression extends Expression {
  private final TypeRef typeRef;
  private final MethodInfo constructor;

  public NewObjectExpression(Location loc, TypeRef typeRef, TypeInfo type, MethodInfo constructor) {
    super(loc, type);
    this.typeRef = typeRef;
    this.constructor = constructor;
  }

  public TypeRef getTypeRef() { return typeRef; }
  public TypeInfo getTypeInfo() { return getExpressionType(); }
  public Optional<MethodInfo> getConstructor() { return Optional.ofNullable(constructor); }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
