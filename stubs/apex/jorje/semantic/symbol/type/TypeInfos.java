// Stand-in for the Apex compiler's API: the built-in types.
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import java.util.List;

public final class TypeInfos {
  private TypeInfos() {}

  static TypeInfo builtIn(String name) {
    return new TypeInfo(name, name, null, null, UnitType.CLASS, ModifierGroup.of(List.of("global")), false);
  }

  public static final TypeInfo OBJECT = builtIn("Object"), BLOB = builtIn("Blob"), CURRENCY = builtIn("Currency"),
      ID = builtIn("Id"), VOID = builtIn("void"), DECIMAL = builtIn("Decimal"), DOUBLE = builtIn("Double"),
      LONG = builtIn("Long"), INTEGER = builtIn("Integer"), BOOLEAN = builtIn("Boolean"), STRING = builtIn("String"),
      DATE_TIME = builtIn("Datetime"), DATE = builtIn("Date"), LIST = builtIn("List"), SET = builtIn("Set"),
      MAP = builtIn("Map"), EXCEPTION = builtIn("Exception"), SOBJECT = builtIn("SObject");
}
