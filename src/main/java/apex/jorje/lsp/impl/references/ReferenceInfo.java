package apex.jorje.lsp.impl.references;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A place that names a symbol, before it is stored as an ApexReference. The symbol names defined
 * here are the only ones written to and looked up in the index: a type is its Apex name, a field or
 * property {@code definingtype#name}, a method or constructor {@code definingtype#name(ptype,...)}
 * with the parameter types' Apex names, all lower case. Locals and parameters have none (null).
 */
public class ReferenceInfo {
  public static final String SEPARATOR = "#";

  @Nullable private final String symbolName;
  private final Location location;

  public ReferenceInfo(@Nullable TypeInfo type, Location location) {
    this(symbolName(type), location);
  }

  public ReferenceInfo(@Nullable Member member, Location location) {
    this(symbolName(member), location);
  }

  private ReferenceInfo(@Nullable String symbolName, Location location) {
    this.symbolName = symbolName;
    this.location = location;
  }

  @Nullable
  public String getSymbolName() {
    return symbolName;
  }

  public Location getLocation() {
    return location;
  }

  @Nullable
  public static String symbolName(@Nullable TypeInfo type) {
    // Names are lower case so lookups ignore case. Example: "MyClass" is stored as "myclass".
    return type == null ? null : type.getApexName().toLowerCase();
  }

  @Nullable
  public static String symbolName(@Nullable Member member) {
    // Locals and members without a defining type get no name, so they are never stored or looked
    // up.
    if (member == null || member.getMemberType() == Member.Type.LOCAL || member.getDefiningType() == null) {
      return null;
    }
    return member instanceof MethodInfo
        ? methodSymbolName(member.getDefiningType().getApexName(), (MethodInfo) member)
        : (member.getDefiningType().getApexName() + SEPARATOR + member.getName()).toLowerCase();
  }

  /** The symbol name the method would have if the type of that Apex name declared it. */
  public static String methodSymbolName(String definingTypeApexName, MethodInfo method) {
    String parameters =
        method.getParameterTypes().stream()
            .map(t -> t == null ? "" : t.getApexName())
            .collect(Collectors.joining(","));
    return (definingTypeApexName + SEPARATOR + method.getName() + "(" + parameters + ")").toLowerCase();
  }
}
