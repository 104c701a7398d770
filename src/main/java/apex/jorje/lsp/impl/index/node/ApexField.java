/*
 * Index record for one member of an ApexType, stored as a child node of its owner with four string
 * fields: name, type name, modifier list and member type. The constructor that takes an owner
 * allocates and fills a new record; the address constructor wraps an existing record, and each
 * getter reads straight from the database.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A field, property or enum constant of an {@link ApexType}. */
public class ApexField extends ApexTreeNode {
  public static final FieldString NAME;
  public static final FieldString TYPE_NAME;
  public static final FieldString MODIFIERS;
  public static final FieldString MEMBER_TYPE;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexField> type;

  static {
    // Extends ApexTreeNode's layout, then appends the four strings; the add calls assign offsets
    // in call order, so reordering or inserting fields changes the stored format.
    type = StructDef.create(ApexField.class, ApexTreeNode.type);
    NAME = type.addString();
    TYPE_NAME = type.addString();
    MODIFIERS = type.addString();
    MEMBER_TYPE = type.addString();
    type.done();
  }

  public ApexField(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * modifiers is a comma-joined list such as "public,static", in the form TypeInfoConverter writes
   * it; typeName is "Object" when the compiler gave no type.
   */
  public ApexField(Nd nd, ApexType owner, String name, String typeName, String modifiers, String memberType) {
    super(nd, owner);
    NAME.put(nd, this.address, name);
    TYPE_NAME.put(nd, this.address, typeName);
    MODIFIERS.put(nd, this.address, modifiers);
    MEMBER_TYPE.put(nd, this.address, memberType);
  }

  public IString getName() {
    return NAME.get(getNd(), this.address);
  }

  /** Apex name of the field's type. */
  public IString getTypeName() {
    return TYPE_NAME.get(getNd(), this.address);
  }

  public IString getModifiers() {
    return MODIFIERS.get(getNd(), this.address);
  }

  /** The {@code Member.Type} name: FIELD or PROPERTY. */
  public IString getMemberType() {
    return MEMBER_TYPE.get(getNd(), this.address);
  }
}
