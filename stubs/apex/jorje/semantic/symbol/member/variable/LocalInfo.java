// Stand-in for the Apex compiler's API: a local variable or parameter (also catch and when variables).
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;
import javax.annotation.Nullable;

public class LocalInfo implements Variable {
  private final TypeInfo definingType;
  private final String name;
  private final TypeInfo type;
  private final ModifierGroup modifiers;
  private final Location loc;

  public LocalInfo(@Nullable TypeInfo definingType, String name, TypeInfo type, ModifierGroup modifiers, @Nullable Location loc) {
    this.definingType = definingType;
    this.name = name;
    this.type = type;
    this.modifiers = modifiers;
    this.loc = loc;
  }

  @Override public TypeInfo getDefiningType() { return definingType; }
  @Override public String getName() { return name; }
  @Override public TypeInfo getType() { return type; }
  @Override public ModifierGroup getModifiers() { return modifiers; }
  @Override public Type getMemberType() { return Type.LOCAL; }

  @Nullable
  public Location getLoc() { return loc; }

  @Override
  public String toString() { return name; }
}
