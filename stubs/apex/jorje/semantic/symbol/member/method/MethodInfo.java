// Stand-in for the Apex compiler's API: a method or constructor of a type.
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

public class MethodInfo implements Member {
  public enum Generated {
    USER, GENERATED;

    public boolean isUserDefined() { return this == USER; }
  }

  private final TypeInfo definingType;
  private final String name;
  private final TypeInfo returnType;
  private final List<Parameter> parameters;
  private final ModifierGroup modifiers;
  private final boolean constructor;
  private final Generated generated;
  private final Location loc;

  public MethodInfo(TypeInfo definingType, String name, TypeInfo returnType, List<Parameter> parameters, ModifierGroup modifiers,
      boolean constructor, Generated generated, @Nullable Location loc) {
    this.definingType = definingType;
    this.name = name;
    this.returnType = returnType;
    this.parameters = parameters;
    this.modifiers = modifiers;
    this.constructor = constructor;
    this.generated = generated;
    this.loc = loc;
  }

  @Override public TypeInfo getDefiningType() { return definingType; }
  @Override public String getName() { return name; }
  @Override public ModifierGroup getModifiers() { return modifiers; }
  @Override public Type getMemberType() { return Type.METHOD; }

  public String getCanonicalName() { return name; }
  public boolean isConstructor() { return constructor; }
  public TypeInfo getReturnType() { return returnType; }
  public List<Parameter> getParameters() { return parameters; }
  public Generated getGenerated() { return generated; }

  @Nullable
  public Location getLoc() { return loc; }

  public List<TypeInfo> getParameterTypes() {
    return parameters.stream().map(Parameter::getType).collect(Collectors.toList());
  }

  public Signature getSignature() {
    return SignatureFactory.create(name, definingType, returnType, getParameterTypes());
  }

  @Override
  public String toString() { return definingType + "." + name + getParameterTypes(); }
}
