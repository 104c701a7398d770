// Stand-in for the Apex compiler's API: a method's name, defining type, return and parameter types.
package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;

public final class Signature {
  private final String name;
  private final TypeInfo definingType, returnType;
  private final List<TypeInfo> parameterTypes;

  Signature(String name, TypeInfo definingType, TypeInfo returnType, List<TypeInfo> parameterTypes) {
    this.name = name;
    this.definingType = definingType;
    this.returnType = returnType;
    this.parameterTypes = parameterTypes;
  }

  public String getName() { return name; }
  public TypeInfo getDefiningType() { return definingType; }
  public TypeInfo getReturnType() { return returnType; }
  public List<TypeInfo> getParameterTypes() { return parameterTypes; }
}
