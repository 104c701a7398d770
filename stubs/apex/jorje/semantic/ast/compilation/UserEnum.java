// Stand-in for the Apex compiler's API: a declared enum; its constants are fields of its type.
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

public class UserEnum extends Compilation {
  public UserEnum(Location loc, TypeInfo definingType, ModifierNode modifiers) {
    super(loc, definingType, modifiers);
  }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
