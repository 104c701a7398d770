/*
 * Index record for one parameter, created as a child of its ApexMethod with the parameter's name
 * and the Apex name of its type. Values are written only in the constructor that takes a method;
 * the address constructor and the getters read an existing record.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A parameter of an {@link ApexMethod}. */
public class ApexMethodParameter extends ApexTreeNode {
  public static final FieldString NAME;
  public static final FieldString TYPE_NAME;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexMethodParameter> type;

  static {
    // Extends ApexTreeNode's layout with two strings, laid out in the order they are added.
    type = StructDef.create(ApexMethodParameter.class, ApexTreeNode.type);
    NAME = type.addString();
    TYPE_NAME = type.addString();
    type.done();
  }

  public ApexMethodParameter(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * typeName is "Object" when the compiler gave no type, in the form TypeInfoConverter writes it.
   */
  public ApexMethodParameter(Nd nd, ApexMethod method, String name, String typeName) {
    super(nd, method);
    NAME.put(nd, this.address, name);
    TYPE_NAME.put(nd, this.address, typeName);
  }

  public IString getName() {
    return NAME.get(getNd(), this.address);
  }

  public IString getTypeName() {
    return TYPE_NAME.get(getNd(), this.address);
  }
}
