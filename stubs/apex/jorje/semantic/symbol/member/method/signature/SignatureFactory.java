// Stand-in for the Apex compiler's API: makes signatures.
package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;

public final class SignatureFactory {
  private SignatureFactory() {}

  public static Signature create(String name, TypeInfo definingType, TypeInfo returnType, List<TypeInfo> parameterTypes) {
    return new Signature(name, definingType, returnType, parameterTypes);
  }
}
