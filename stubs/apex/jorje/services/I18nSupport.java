// Stand-in for the Apex compiler's API: the user-facing messages.
package apex.jorje.services;

import com.google.common.collect.ImmutableMap;
import java.text.MessageFormat;
import java.util.Map;

public final class I18nSupport {
  private I18nSupport() {}

  private static final Map<String, String> LABELS = ImmutableMap.<String, String>builder()
      .put("cannot.rename", "Cannot rename a symbol that is not defined in your Apex source")
      .put("new.name.member.conflict", "The new name conflicts with a member of {0}")
      .put("new.name.local.conflict", "The new name conflicts with another variable or parameter of this method")
      .put("duplicate.type.name", "A type named {0} already exists")
      .put("new.name.conflict.inner", "The new name conflicts with an inner type of this type")
      .put("new.inner.type.name.conflict.outer", "An inner type cannot have the same name as its outer type")
      .put("new.inner.type.name.conflict.super.type", "An inner type cannot have the same name as the super type of its outer type")
      .put("new.inner.type.name.conflict.interface", "An inner type cannot have the same name as an interface of its outer type")
      .put("new.name.invalid.exception", "The name of an exception type must end with Exception")
      .put("new.name.cannot.end.exception", "Only exception types can have a name ending with Exception")
      .put("invalid.identifier.empty", "The new name cannot be empty")
      .put("invalid.identifier.start", "Invalid identifier {0}: it must begin with a letter")
      .put("invalid.identifier.character", "Invalid identifier {0}: only letters, digits and underscores are allowed")
      .put("invalid.identifier.underscores", "Invalid identifier {0}: it cannot contain two consecutive underscores")
      .put("invalid.identifier.end", "Invalid identifier {0}: it cannot end with an underscore")
      .put("invalid.identifier.reserved", "Invalid identifier {0}: it is a reserved word")
      .put("invalid.identifier.length", "Invalid identifier {0}: it is longer than {1} characters")
      .build();

  public static String getLabel(String key, Object... args) {
    String label = LABELS.get(key);
    return label == null ? key : MessageFormat.format(label, args);
  }
}
