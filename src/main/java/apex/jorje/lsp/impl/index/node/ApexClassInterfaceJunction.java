/*
 * Index node that links an implementing type to an interface id. Its parent node is the
 * implementing ApexType, and INTERFACE is a many-to-one pointer whose back-list,
 * ApexTypeId.IMPLEMENTERS, lets an interface id reach every junction that points at it.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** Links an {@link ApexType} (its owner) to the id of an interface it implements. */
public class ApexClassInterfaceJunction extends ApexTreeNode {
  public static final FieldManyToOne<ApexTypeId> INTERFACE;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexClassInterfaceJunction> type;

  static {
    // Fields can be added only between create and done; done fixes the record layout.
    type = StructDef.create(ApexClassInterfaceJunction.class, ApexTreeNode.type);
    INTERFACE = FieldManyToOne.create(type, ApexTypeId.IMPLEMENTERS);
    type.done();
  }

  /**
   * Wraps an existing record at address for reading.
   */
  public ApexClassInterfaceJunction(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * Creates the record as a child of implementer, then sets its interface pointer, which also
   * enters it into that id's implementer list.
   */
  public ApexClassInterfaceJunction(Nd nd, ApexType implementer, ApexTypeId interfaceId) {
    super(nd, implementer);
    INTERFACE.put(nd, this.address, interfaceId);
  }

  public ApexType getImplementingType() {
    return (ApexType) getParentNode();
  }

  public ApexTypeId getInterface() {
    return INTERFACE.get(getNd(), this.address);
  }
}
