// Stand-in for the Apex compiler's API: the modifiers and annotations written on a declaration.
package apex.jorje.semantic.ast.modifier;

public final class ModifierNode {
  private final ModifierGroup modifiers;

  public ModifierNode(ModifierGroup modifiers) { this.modifiers = modifiers; }
  public ModifierGroup getModifiers() { return modifiers; }
}
