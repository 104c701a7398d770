// Stand-in for the Apex compiler's API: a visitor of the syntax tree: visit() returns defaultVisit() (children are walked when true), visitEnd() does nothing.
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.*;
import apex.jorje.semantic.ast.expression.*;
import apex.jorje.semantic.ast.member.*;
import apex.jorje.semantic.ast.statement.*;

public abstract class AstVisitor<T> {
  protected boolean defaultVisit() { return false; }
  public boolean visit(UserClass n, T s) { return defaultVisit(); }
  public void visitEnd(UserClass n, T s) {}
  public boolean visit(UserInterface n, T s) { return defaultVisit(); }
  public void visitEnd(UserInterface n, T s) {}
  public boolean visit(UserEnum n, T s) { return defaultVisit(); }
  public void visitEnd(UserEnum n, T s) {}
  public boolean visit(UserTrigger n, T s) { return defaultVisit(); }
  public void visitEnd(UserTrigger n, T s) {}
  public boolean visit(Method n, T s) { return defaultVisit(); }
  public void visitEnd(Method n, T s) {}
  public boolean visit(Parameter n, T s) { return defaultVisit(); }
  public void visitEnd(Parameter n, T s) {}
  public boolean visit(Property n, T s) { return defaultVisit(); }
  public void visitEnd(Property n, T s) {}
  public boolean visit(Statement n, T s) { return defaultVisit(); }
  public void visitEnd(Statement n, T s) {}
  public boolean visit(BlockStatement n, T s) { return defaultVisit(); }
  public void visitEnd(BlockStatement n, T s) {}
  public boolean visit(FieldDeclaration n, T s) { return defaultVisit(); }
  public void visitEnd(FieldDeclaration n, T s) {}
  public boolean visit(VariableDeclaration n, T s) { return defaultVisit(); }
  public void visitEnd(VariableDeclaration n, T s) {}
  public boolean visit(CatchBlockStatement n, T s) { return defaultVisit(); }
  public void visitEnd(CatchBlockStatement n, T s) {}
  public boolean visit(TypeWhenBlock n, T s) { return defaultVisit(); }
  public void visitEnd(TypeWhenBlock n, T s) {}
  public boolean visit(WhenCases.IdentifierCase n, T s) { return defaultVisit(); }
  public void visitEnd(WhenCases.IdentifierCase n, T s) {}
  public boolean visit(Expression n, T s) { return defaultVisit(); }
  public void visitEnd(Expression n, T s) {}
  public boolean visit(VariableExpression n, T s) { return defaultVisit(); }
  public void visitEnd(VariableExpression n, T s) {}
  public boolean visit(ReferenceExpression n, T s) { return defaultVisit(); }
  public void visitEnd(ReferenceExpression n, T s) {}
  public boolean visit(MethodCallExpression n, T s) { return defaultVisit(); }
  public void visitEnd(MethodCallExpression n, T s) {}
  public boolean visit(ThisMethodCallExpression n, T s) { return defaultVisit(); }
  public void visitEnd(ThisMethodCallExpression n, T s) {}
  public boolean visit(SuperMethodCallExpression n, T s) { return defaultVisit(); }
  public void visitEnd(SuperMethodCallExpression n, T s) {}
  public boolean visit(NewObjectExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewObjectExpression n, T s) {}
  public boolean visit(NewListInitExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewListInitExpression n, T s) {}
  public boolean visit(NewListLiteralExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewListLiteralExpression n, T s) {}
  public boolean visit(NewSetInitExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewSetInitExpression n, T s) {}
  public boolean visit(NewSetLiteralExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewSetLiteralExpression n, T s) {}
  public boolean visit(NewMapInitExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewMapInitExpression n, T s) {}
  public boolean visit(NewMapLiteralExpression n, T s) { return defaultVisit(); }
  public void visitEnd(NewMapLiteralExpression n, T s) {}
  public boolean visit(CastExpression n, T s) { return defaultVisit(); }
  public void visitEnd(CastExpression n, T s) {}
  public boolean visit(InstanceOfExpression n, T s) { return defaultVisit(); }
  public void visitEnd(InstanceOfExpression n, T s) {}
}
