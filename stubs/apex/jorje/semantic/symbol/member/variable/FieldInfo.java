// Stand-in for the Apex compiler's API: a field, property or enum constant of a type.
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;
import javax.annotation.Nullable;

public class FieldInfo implements Variable {
  private final TypeInfo definingType;
  private final String name;
  private final TypeInfo type;
  private final ModifierGroup modifiers;
  private final Type memberType;
  private final Location loc;

  public FieldInfo(TypeInfo definingType, String name, TypeInfo type, ModifierGroup modifiers, Type memberType, @Nullable Location loc) {
    this.definingType = definingType;
    this.name = name;
    this.type = type;
    this.modifiers = modifiers;
    this.memberType = memberType;
    this.loc = loc;
  }

  @Override public TypeInfo getDefiningType() { return definingType; }
  @Override public String getName() { return name; }
  @Override public TypeInfo getType() { return type; }
  @Override public ModifierGroup getModifiers() { return modifiers; }
  @Override public Type getMemberType() { return memberType; }

  @Nullable
  public Location getLoc() { return loc; }

  @Override
  public String toString() { return definingType + "." + name; }
}
