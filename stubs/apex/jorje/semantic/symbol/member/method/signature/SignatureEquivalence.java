// Stand-in for the Apex compiler's API: two signatures are equivalent when the names match ignoring case and the parameter types are equivalent.
package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import java.util.List;

public final class SignatureEquivalence {
  private SignatureEquivalence() {}

  public static boolean isEquivalent(Signature a, Signature b) {
    if (!a.getName().equalsIgnoreCase(b.getName())) return false;
    List<TypeInfo> pa = a.getParameterTypes(), pb = b.getParameterTypes();
    if (pa.size() != pb.size()) return false;
    for (int i = 0; i < pa.size(); i++) {
      if (!TypeInfoEquivalence.isEquivalent(pa.get(i), pb.get(i))) return false;
    }
    return true;
  }
}
