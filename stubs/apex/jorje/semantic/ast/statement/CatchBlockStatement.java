// Stand-in for the Apex compiler's API: a catch clause; children: the variable's VariableExpression and the block.
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;

public class CatchBlockStatement extends AstNode {
  private final TypeRef typeRef;
  private final LocalInfo variable;

  public CatchBlockStatement(Location loc, TypeRef typeRef, LocalInfo variable) {
    super(loc);
    this.typeRef = typeRef;
    this.variable = variable;
  }

  public TypeRef getTypeRef() { return typeRef; }
  public LocalInfo getVariable() { return variable; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
