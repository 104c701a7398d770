/*
 * Stores one declared type in the index. The declaring file is its tree parent. Two links join it
 * to shared type-id records: one names the type itself and one names its super type. The reverse
 * lists on the id record therefore give every declarer and every subtype of a name. Unit kind,
 * modifiers and enclosing name are kept as plain strings that readers turn back into compiler
 * symbols. Fields, methods and interface junctions are child nodes, each listed by filtering the
 * same child list by class.
 */
package apex.jorje.lsp.impl.index.node;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A type declared by a resource file; its children are its fields, methods and interfaces. */
public class ApexType extends ApexTreeNode {
  public static final FieldManyToOne<ApexTypeId> TYPE_ID;
  public static final FieldManyToOne<ApexTypeId> SUPER_TYPE;
  public static final FieldString UNIT_TYPE;
  public static final FieldString MODIFIERS;
  public static final FieldString ENCLOSING_TYPE;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexType> type;

  static {
    type = StructDef.create(ApexType.class, ApexTreeNode.type);
    // Each link is paired with a one-to-many field on ApexTypeId, so setting it also lists this
    // type under that id's TYPES or SUBTYPES.
    TYPE_ID = FieldManyToOne.create(type, ApexTypeId.TYPES);
    SUPER_TYPE = FieldManyToOne.create(type, ApexTypeId.SUBTYPES);
    UNIT_TYPE = type.addString();
    MODIFIERS = type.addString();
    ENCLOSING_TYPE = type.addString();
    type.done();
  }

  public ApexType(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * The file becomes the tree parent, so deleting the file deletes this type and its members.
   */
  public ApexType(Nd nd, ApexResourceFile file, ApexTypeId typeId) {
    super(nd, file);
    TYPE_ID.put(nd, this.address, typeId);
  }

  public ApexResourceFile getResourceFile() {
    // The cast holds for types made with the constructor above, whose parent is always a file.
    return (ApexResourceFile) getParentNode();
  }

  public ApexTypeId getTypeId() {
    return TYPE_ID.get(getNd(), this.address);
  }

  @Nullable
  public ApexTypeId getSuperTypeId() {
    return SUPER_TYPE.get(getNd(), this.address);
  }

  public void setSuperTypeId(@Nullable ApexTypeId superType) {
    // Passing null clears the super type link.
    SUPER_TYPE.put(getNd(), this.address, superType);
  }

  /** The {@code UnitType} name: CLASS, INTERFACE, ENUM or TRIGGER. */
  public IString getUnitType() {
    return UNIT_TYPE.get(getNd(), this.address);
  }

  public void setUnitType(String unitType) {
    UNIT_TYPE.put(getNd(), this.address, unitType);
  }

  /** Comma-separated lower-case modifier and annotation names. */
  public IString getModifiers() {
    return MODIFIERS.get(getNd(), this.address);
  }

  public void setModifiers(String modifiers) {
    MODIFIERS.put(getNd(), this.address, modifiers);
  }

  /** Apex name of the enclosing type; empty for top-level types. */
  public IString getEnclosingType() {
    return ENCLOSING_TYPE.get(getNd(), this.address);
  }

  public void setEnclosingType(String enclosingApexName) {
    ENCLOSING_TYPE.put(getNd(), this.address, enclosingApexName);
  }

  public List<ApexField> getFields() {
    return getChildNodes(ApexField.class);
  }

  public List<ApexMethod> getMethods() {
    return getChildNodes(ApexMethod.class);
  }

  public List<ApexClassInterfaceJunction> getInterfaces() {
    return getChildNodes(ApexClassInterfaceJunction.class);
  }
}
