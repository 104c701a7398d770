// Stand-in for the Apex compiler's API: a field, property, local or parameter.
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

public interface Variable extends Member {
  TypeInfo getType();
}
