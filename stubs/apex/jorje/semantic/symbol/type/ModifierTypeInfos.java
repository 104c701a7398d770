// Stand-in for the Apex compiler's API: the modifiers.
package apex.jorje.semantic.symbol.type;

public final class ModifierTypeInfos {
  private ModifierTypeInfos() {}

  public static final ModifierTypeInfo PRIVATE = new ModifierTypeInfo("private"), STATIC = new ModifierTypeInfo("static");
}
