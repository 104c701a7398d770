// Stand-in for the Apex compiler's API: checks a new name against the Apex identifier rules.
package apex.jorje.semantic.symbol.member;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

public final class IdentifierValidator {
  public enum Type { VARIABLE, METHOD, CLASS, TRIGGER, ENUM, INTERFACE }

  private static final IdentifierValidator INSTANCE = new IdentifierValidator();
  private static final Set<String> RESERVED = ImmutableSet.copyOf((
      "abstract activate and any array as asc autonomous begin bigdecimal blob boolean break bulk by byte case cast catch char "
      + "class collect commit const continue currency date datetime decimal default delete desc do double else end enum "
      + "exception exit export extends false final finally float for from global goto group having hint if implements import "
      + "in inner insert instanceof int integer interface into join like limit list long loop map merge new not null nulls "
      + "number object of on or outer override package parallel pragma private protected public retrieve return rollback "
      + "select set short sobject sort static string super switch synchronized system testmethod then this throw time "
      + "transaction trigger true try undelete update upsert using virtual void webservice when where while").split(" "));

  private IdentifierValidator() {}
  public static IdentifierValidator get() { return INSTANCE; }

  public Result<Void> validate(TypeInfo definingType, String name, Type type, boolean isTopLevel, boolean allowReserved) {
    if (name == null || name.isEmpty()) return Result.error(I18nSupport.getLabel("invalid.identifier.empty"));
    String key = null;
    if (!Character.isLetter(name.charAt(0)) || name.charAt(0) > 127) {
      key = "invalid.identifier.start";
    } else if (!name.matches("[A-Za-z0-9_]*")) {
      key = "invalid.identifier.character";
    } else if (name.contains("__")) {
      key = "invalid.identifier.underscores";
    } else if (name.endsWith("_")) {
      key = "invalid.identifier.end";
    } else if (!allowReserved && RESERVED.contains(name.toLowerCase())) {
      key = "invalid.identifier.reserved";
    }
    if (key != null) return Result.error(I18nSupport.getLabel(key, name));
    int max = isTopLevel && type != Type.VARIABLE && type != Type.METHOD ? 40 : 255;
    return name.length() > max ? Result.error(I18nSupport.getLabel("invalid.identifier.length", name, max)) : Result.ok();
  }
}
