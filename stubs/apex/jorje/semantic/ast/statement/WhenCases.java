// Stand-in for the Apex compiler's API: the cases of a 'when' of a switch.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;

public final class WhenCases {
  private WhenCases() {}

  public static class IdentifierCase extends AstNode {
    private final FieldInfo fieldInfo;

    public IdentifierCase(Location loc, FieldInfo fieldInfo) {
      super(loc);
      this.fieldInfo = fieldInfo;
    }

    public FieldInfo getFieldInfo() { return fieldInfo; }

    @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
    @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
  }
}
