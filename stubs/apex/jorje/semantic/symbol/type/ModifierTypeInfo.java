// Stand-in for the Apex compiler's API: one modifier, by its lower-case name.
package apex.jorje.semantic.symbol.type;

public final class ModifierTypeInfo {
  private final String name;

  ModifierTypeInfo(String name) { this.name = name; }

  public String getName() { return name; }
}
