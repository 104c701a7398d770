/*
 * Index record for one method or constructor, a child of its ApexType, holding the name, the
 * return type name, the comma-joined modifiers and a one-byte flag set. Parameters are stored as
 * ApexMethodParameter child nodes and read back through getParameters.
 */
package apex.jorje.lsp.impl.index.node;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A method or constructor of an {@link ApexType}; its children are its parameters, in order. */
public class ApexMethod extends ApexTreeNode {
  /**
   * Bit masks combined with OR in FLAGS; each flag must be a distinct power of two so that hasFlag
   * can test it alone.
   */
  public static final byte FLG_CONSTRUCTOR = 1;
  public static final byte FLG_GENERATED = 2;

  public static final FieldString NAME;
  public static final FieldString RETURN_TYPE_NAME;
  public static final FieldString MODIFIERS;
  public static final FieldByte FLAGS;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexMethod> type;

  static {
    type = StructDef.create(ApexMethod.class, ApexTreeNode.type);
    NAME = type.addString();
    RETURN_TYPE_NAME = type.addString();
    MODIFIERS = type.addString();
    // A single byte, which holds up to eight flags.
    FLAGS = type.addByte();
    type.done();
  }

  public ApexMethod(Nd nd, long address) {
    super(nd, address);
  }

  public ApexMethod(Nd nd, ApexType owner, String name, String returnTypeName, String modifiers, int flags) {
    super(nd, owner);
    NAME.put(nd, this.address, name);
    RETURN_TYPE_NAME.put(nd, this.address, returnTypeName);
    MODIFIERS.put(nd, this.address, modifiers);
    // The cast keeps only the low eight bits of flags; with the two flags defined, stored values
    // run from 0 to 3.
    FLAGS.put(nd, this.address, (byte) flags);
  }

  public IString getName() {
    return NAME.get(getNd(), this.address);
  }

  public IString getReturnTypeName() {
    return RETURN_TYPE_NAME.get(getNd(), this.address);
  }

  public IString getModifiers() {
    return MODIFIERS.get(getNd(), this.address);
  }

  /**
   * True when any bit of flag is set; for a stored 3 and FLG_GENERATED, 3 & 2 = 2, so the result
   * is true.
   */
  public boolean hasFlag(byte flag) {
    return (FLAGS.get(getNd(), this.address) & flag) != 0;
  }

  public List<ApexMethodParameter> getParameters() {
    return getChildNodes(ApexMethodParameter.class);
  }
}
