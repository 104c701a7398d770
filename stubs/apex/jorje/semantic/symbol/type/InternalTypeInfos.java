// Stand-in for the Apex compiler's API: built-in types of the compiler itself.
package apex.jorje.semantic.symbol.type;

public final class InternalTypeInfos {
  private InternalTypeInfos() {}

  public static final TypeInfo ENUM = TypeInfos.builtIn("Enum");
}
