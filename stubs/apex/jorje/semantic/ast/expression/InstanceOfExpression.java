// Stand-in for the Apex compiler's API: x instanceof Foo.
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class InstanceOfExpression extends Expression {
  private final TypeRef typeRef;
  private final TypeInfo instanceOfType;

  public InstanceOfExpression(Location loc, TypeRef typeRef, TypeInfo instanceOfType, TypeInfo booleanType) {
    super(loc, booleanType);
    this.typeRef = typeRef;
    this.instanceOfType = instanceOfType;
  }

  public TypeRef getTypeRef() { return typeRef; }
  public TypeInfo getInstanceOfType() { return instanceOfType; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
