/*
 * Base record for index nodes that form an ownership tree. Each node may point at one parent
 * through an owner link, and the parent's child list is the reverse side of that link. Subclasses
 * extend this struct with their own fields and use the typed child filter to list only children of
 * one kind.
 */
package apex.jorje.lsp.impl.index.node;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/** A node owned by its parent node: deleting the parent deletes it and, in turn, its own children. */
public class ApexTreeNode extends NdNode {
  public static final FieldManyToOne<ApexTreeNode> PARENT;
  public static final FieldOneToMany<ApexTreeNode> CHILDREN;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexTreeNode> type;

  static {
    type = StructDef.create(ApexTreeNode.class, NdNode.type);
    // createOwner makes this an owning link, which is what makes deleting a parent delete its
    // children.
    PARENT = FieldManyToOne.createOwner(type, null);
    CHILDREN = FieldOneToMany.create(type, PARENT, 2);
    type.done();
  }

  public ApexTreeNode(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * A null parent leaves the owner link unset, as for root file records.
   */
  protected ApexTreeNode(Nd nd, @Nullable ApexTreeNode parent) {
    super(nd);
    if (parent != null) {
      PARENT.put(nd, this.address, parent);
    }
  }

  @Nullable
  public ApexTreeNode getParentNode() {
    return PARENT.get(getNd(), this.address);
  }

  public List<ApexTreeNode> getChildNodes() {
    return CHILDREN.asList(getNd(), this.address);
  }

  /**
   * Children keep their stored order, and any not of the given class are dropped, so the result is
   * empty when none match.
   */
  protected <T> List<T> getChildNodes(Class<T> kind) {
    return getChildNodes().stream().filter(kind::isInstance).map(kind::cast).collect(Collectors.toList());
  }
}
