// Stand-in for the Apex compiler's API: a type declaration; its location is the type name.
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.symbol.type.TypeInfo;

public abstract class Compilation extends AstNode {
  private final TypeInfo definingType;
  private final ModifierNode modifiers;

  protected Compilation(Location loc, TypeInfo definingType, ModifierNode modifiers) {
    super(loc);
    this.definingType = definingType;
    this.modifiers = modifiers;
  }

  public TypeInfo getDefiningType() { return definingType; }
  public ModifierNode getModifiers() { return modifiers; }
}
