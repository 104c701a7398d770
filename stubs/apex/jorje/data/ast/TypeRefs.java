// Stand-in for the Apex compiler's API: the kinds of written types.
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import java.util.List;

public final class TypeRefs {
  private TypeRefs() {}

  public static final class ClassTypeRef implements TypeRef {
    private final List<Identifier> names;
    private final List<TypeRef> typeArguments;

    public ClassTypeRef(List<Identifier> names, List<TypeRef> typeArguments) {
      this.names = names;
      this.typeArguments = typeArguments;
    }

    @Override public List<Identifier> getNames() { return names; }
    @Override public List<TypeRef> getTypeArguments() { return typeArguments; }
    @Override public <T> T accept(Visitor<T> v) { return v.visit(this); }
  }

  public static final class ArrayTypeRef implements TypeRef {
    private final TypeRef heldType;

    public ArrayTypeRef(TypeRef heldType) { this.heldType = heldType; }
    public TypeRef getHeldType() { return heldType; }
    @Override public List<Identifier> getNames() { return List.of(); }
    @Override public List<TypeRef> getTypeArguments() { return List.of(heldType); }
    @Override public <T> T accept(Visitor<T> v) { return v.visit(this); }
  }

  public static final class JavaTypeRef implements TypeRef {
    private final List<Identifier> names;

    public JavaTypeRef(List<Identifier> names) { this.names = names; }

    @Override public List<Identifier> getNames() { return names; }
    @Override public List<TypeRef> getTypeArguments() { return List.of(); }
    @Override public <T> T accept(Visitor<T> v) { return v.visit(this); }
  }
}
