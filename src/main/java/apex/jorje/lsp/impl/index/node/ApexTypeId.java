package apex.jorje.lsp.impl.index.node;

import apex.jorje.lsp.impl.index.ApexIndex;

import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * The name of a type, shared by the type that declares it, its subtypes and its implementers. It
 * lives as long as any of them points at it, so a subtype can name a super type that is not (or no
 * longer) indexed.
 */
public class ApexTypeId extends NdNode {
  public static final FieldSearchKey<ApexIndex> APEX_NAME;
  public static final FieldSearchKey<ApexIndex> BYTECODE_NAME;
  public static final FieldSearchKey<ApexIndex> APEX_NAMESPACE;
  public static final FieldOneToMany<ApexType> TYPES;
  public static final FieldOneToMany<ApexType> SUBTYPES;
  public static final FieldOneToMany<ApexClassInterfaceJunction> IMPLEMENTERS;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexTypeId> type;

  static {
    type = StructDef.create(ApexTypeId.class, NdNode.type);
    APEX_NAME = FieldSearchKey.create(type, ApexIndex.TYPES_BY_APEX_NAME);
    BYTECODE_NAME = FieldSearchKey.create(type, ApexIndex.TYPES_BY_BYTECODE_NAME);
    APEX_NAMESPACE = FieldSearchKey.create(type, ApexIndex.NAMESPACES);
    TYPES = FieldOneToMany.create(type, ApexType.TYPE_ID);
    SUBTYPES = FieldOneToMany.create(type, ApexType.SUPER_TYPE);
    IMPLEMENTERS = FieldOneToMany.create(type, ApexClassInterfaceJunction.INTERFACE);
    // Standard ref counting deletes the id once no TYPES, SUBTYPES or IMPLEMENTERS entry points at
    // it.
    type.useStandardRefCounting().done();
  }

  public ApexTypeId(Nd nd, long address) {
    super(nd, address);
  }

  public ApexTypeId(Nd nd, String apexName, String bytecodeName) {
    super(nd);
    APEX_NAME.put(nd, this.address, apexName);
    // A null bytecode name falls back to the Apex name, so an id made with only "Foo" has "Foo"
    // under both keys.
    BYTECODE_NAME.put(nd, this.address, bytecodeName == null ? apexName : bytecodeName);
  }

  public IString getApexName() {
    return APEX_NAME.get(getNd(), this.address);
  }

  public IString getBytecodeName() {
    return BYTECODE_NAME.get(getNd(), this.address);
  }

  public IString getApexNamespace() {
    return APEX_NAMESPACE.get(getNd(), this.address);
  }

  public void setApexNamespace(String namespace) {
    // Null or empty leaves the key as it was: it never clears a namespace already stored.
    if (namespace != null && !namespace.isEmpty()) {
      APEX_NAMESPACE.put(getNd(), this.address, namespace);
    }
  }

  /** The type currently declaring this name (the most recently indexed one), or null. */
  @Nullable
  public ApexType getType() {
    // With several records of the same name, the last in the list wins. It returns null when the
    // list is empty.
    return Iterables.getLast(TYPES.asList(getNd(), this.address), null);
  }

  /** The super type's id (System.ApexBaseClass for user types without one), or null. */
  @Nullable
  public ApexTypeId getParent() {
    ApexType declared = getType();
    return declared == null ? null : declared.getSuperTypeId();
  }

  /** Ids of the subtypes and implementers. */
  public List<ApexTypeId> getChildren() {
    // The set drops a type that is both subtype and implementer, and it keeps first-seen order.
    Set<ApexTypeId> children = new LinkedHashSet<>();
    for (ApexType subType : SUBTYPES.asList(getNd(), this.address)) {
      children.add(subType.getTypeId());
    }
    for (ApexClassInterfaceJunction junction : IMPLEMENTERS.asList(getNd(), this.address)) {
      children.add(junction.getImplementingType().getTypeId());
    }
    // This has to run before List.copyOf, which throws on a null element.
    children.remove(null);
    return List.copyOf(children);
  }
}
