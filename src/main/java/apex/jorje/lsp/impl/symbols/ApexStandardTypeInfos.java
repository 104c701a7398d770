package apex.jorje.lsp.impl.symbols;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import java.util.List;

/** Standard types that the index holds besides the compiler's built-ins. */
public final class ApexStandardTypeInfos {
  /** The parent, in the index, of every user type that declares no super type. */
  public static final TypeInfo APEX_OBJECT = create("ApexBaseClass");

  public static final TypeInfo APEX_EXCEPTION = create("Exception");

  private ApexStandardTypeInfos() {}

  private static TypeInfo create(String name) {
    // Each name yields the Apex name System.<name> and the path-like System/<name>, for example
    // System.Exception and System/Exception, as a global virtual class.
    return new TypeInfo(
        "System." + name,
        "System/" + name,
        Namespaces.create("System"),
        null,
        UnitType.CLASS,
        ModifierGroup.of(List.of("global", "virtual")),
        false);
  }
}
