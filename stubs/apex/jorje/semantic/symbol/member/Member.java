// Stand-in for the Apex compiler's API: a member of a type (locals and parameters are LOCAL).
package apex.jorje.semantic.symbol.member;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

public interface Member {
  enum Type { LOCAL, FIELD, PROPERTY, DYNAMIC, METHOD }

  String getName();

  Type getMemberType();

  ModifierGroup getModifiers();

  TypeInfo getDefiningType();
}
