// Stand-in for the Apex compiler's API: base of new List/Set/Map expressions (location = the type's last name).
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.symbol.type.TypeInfo;

public abstract class NewCollectionExpression extends Expression {
  private final TypeRef typeRef;

  protected NewCollectionExpression(Location loc, TypeRef typeRef, TypeInfo type) {
    super(loc, type);
    this.typeRef = typeRef;
  }

  public TypeRef getTypeRef() { return typeRef; }
  public TypeInfo getTypeInfo() { return getExpressionType(); }
}
