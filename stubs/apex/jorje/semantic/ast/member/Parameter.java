// Stand-in for the Apex compiler's API: a method parameter; the declared name is a child VariableExpression.
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;

public class Parameter extends AstNode {
  private final TypeRef typeRef;
  private final LocalInfo localInfo;

  public Parameter(Location loc, TypeRef typeRef, LocalInfo localInfo) {
    super(loc);
    this.typeRef = typeRef;
    this.localInfo = localInfo;
  }

  public Parameter(String name, TypeInfo type) {
    this(null, null, new LocalInfo(null, name, type, ModifierGroup.of(List.of()), null));
  }

  public String getName() { return localInfo.getName(); }
  public TypeRef getTypeRef() { return typeRef; }
  public TypeInfo getType() { return localInfo.getType(); }
  public LocalInfo getLocalInfo() { return localInfo; }

  @Override protected <T> boolean accept(AstVisitor<T> v, T s) { return v.visit(this, s); }
  @Override protected <T> void acceptEnd(AstVisitor<T> v, T s) { v.visitEnd(this, s); }
}
