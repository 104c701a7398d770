// Stand-in for the Apex compiler's API: a method or constructor; its location is the name, a constructor's return TypeRef has no names.
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

public class Method extends AstNode {
  private final MethodInfo methodInfo;
  private final TypeRef returnTypeRef;

  public Method(Location loc, MethodInfo methodInfo, TypeRef returnTypeRef) {
    super(loc);
    this.methodInfo = methodInfo;
    this.returnTypeRef = returnTypeRef;
  }

  public MethodInfo getMethodInfo() { return methodInfo; }
  public TypeRef getReturnTypeRef() { return returnTypeRef; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
