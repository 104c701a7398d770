/*
 * Defines a separate record kind for SObject fields with exactly ApexField's layout, so these
 * fields can be told apart by class while being stored like any other field.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A field of an SObject faux class. */
public class SObjectField extends ApexField {
  @SuppressWarnings("hiding")
  public static final StructDef<SObjectField> type;

  static {
    // No fields are added; the struct only gives the database a distinct record type.
    type = StructDef.create(SObjectField.class, ApexField.type);
    type.done();
  }

  public SObjectField(Nd nd, long address) {
    super(nd, address);
  }

  public SObjectField(Nd nd, ApexType owner, String name, String typeName, String modifiers, String memberType) {
    super(nd, owner, name, typeName, modifiers, memberType);
  }
}
