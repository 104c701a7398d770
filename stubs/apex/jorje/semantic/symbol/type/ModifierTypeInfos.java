// Stand-in for the Apex compiler's API: the modifiers.
package apex.jorje.semantic.symbol.type;

public final class ModifierTypeInfos {
  private ModifierTypeInfos() {}

  public static final ModifierTypeInfo PUBLIC = new ModifierTypeInfo("public"), PRIVATE = new ModifierTypeInfo("private"),
      PROTECTED = new ModifierTypeInfo("protected"), GLOBAL = new ModifierTypeInfo("global"), STATIC = new ModifierTypeInfo("static"),
      FINAL = new ModifierTypeInfo("final"), ABSTRACT = new ModifierTypeInfo("abstract"), VIRTUAL = new ModifierTypeInfo("virtual"),
      OVERRIDE = new ModifierTypeInfo("override"), TRANSIENT = new ModifierTypeInfo("transient"),
      TEST_METHOD = new ModifierTypeInfo("testmethod"), WEBSERVICE = new ModifierTypeInfo("webservice");
}
