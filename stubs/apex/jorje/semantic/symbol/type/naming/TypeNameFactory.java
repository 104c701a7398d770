// Stand-in for the Apex compiler's API: makes type names: Apex names Foo, ns.Foo, Foo.Inner; bytecode names Foo, ns/Foo, Foo$Inner, __sfdc_trigger/Name.
package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import com.google.common.base.Strings;
import javax.annotation.Nullable;

public final class TypeNameFactory {
  private TypeNameFactory() {}

  public static String createApexName(@Nullable Namespace namespace, @Nullable TypeInfo enclosing, UnitType unitType, String name) {
    if (enclosing != null) return enclosing.getApexName() + "." + name;
    String ns = namespace == null ? "" : namespace.getGlobal();
    return Strings.isNullOrEmpty(ns) ? name : ns + "." + name;
  }

  public static String createBytecodeName(@Nullable Namespace namespace, @Nullable TypeInfo enclosing, UnitType unitType, String name) {
    if (enclosing != null) return enclosing.getBytecodeName() + "$" + name;
    String ns = namespace == null ? "" : namespace.getGlobal();
    String base = Strings.isNullOrEmpty(ns) ? name : ns + "/" + name;
    return unitType == UnitType.TRIGGER ? "__sfdc_trigger/" + base : base;
  }
}
