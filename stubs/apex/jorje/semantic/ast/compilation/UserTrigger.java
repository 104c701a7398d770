// Stand-in for the Apex compiler's API: a trigger and the SObject type it is on.
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;

public class UserTrigger extends Compilation {
  private final List<Identifier> targetName;
  private final TypeInfo targetType;

  public UserTrigger(Location loc, TypeInfo definingType, ModifierNode modifiers, List<Identifier> targetName, TypeInfo targetType) {
    super(loc, definingType, modifiers);
    this.targetName = targetName;
    this.targetType = targetType;
  }

  public List<Identifier> getTargetName() { return targetName; }
  public TypeInfo getTargetType() { return targetType; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
