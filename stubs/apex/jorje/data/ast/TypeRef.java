// Stand-in for the Apex compiler's API: a type as written in source.
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import java.util.List;

public interface TypeRef {
  List<Identifier> getNames();

  List<TypeRef> getTypeArguments();

  <T> T accept(Visitor<T> visitor);

  interface Visitor<T> {
    T visit(TypeRefs.JavaTypeRef typeRef);
    T visit(TypeRefs.ClassTypeRef typeRef);
    T visit(TypeRefs.ArrayTypeRef typeRef);
  }
}
