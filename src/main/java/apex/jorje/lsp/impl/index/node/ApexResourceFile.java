/*
 * Defines the stored record for one scanned file in the index database. Its layout adds three
 * fields to the tree-node record: a searchable file name, a last-scan time and an error count.
 * Each accessor reads or writes that field at this node's address through the shared Nd. Types
 * declared in the file hang off the record as child nodes and are picked out by class.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.lsp.impl.index.ApexIndex;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldLong;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One scanned file (or, for nested types, one of several records of the same file). It owns its
 * types and references: {@link #delete()} deletes them all.
 */
public class ApexResourceFile extends ApexTreeNode {
  public static final FieldSearchKey<ApexIndex> FILENAME;
  public static final FieldLong TIME_LAST_SCANNED;
  public static final FieldInt NUMBER_OF_ERRORS;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexResourceFile> type;

  static {
    // The struct is built on the parent's struct so that the fields added below follow the
    // inherited parent and children links. done() seals the layout, so any new field must be added
    // before it.
    type = StructDef.create(ApexResourceFile.class, ApexTreeNode.type);
    // The file name is a search key registered in the index's FILES lookup, so setting it makes
    // this record findable by name.
    FILENAME = FieldSearchKey.create(type, ApexIndex.FILES);
    TIME_LAST_SCANNED = type.addLong();
    NUMBER_OF_ERRORS = type.addInt();
    type.done();
  }

  public ApexResourceFile(Nd nd, long address) {
    super(nd, address);
  }

  /**
   * A new file record gets no parent, because files are the roots of the ownership tree.
   */
  public ApexResourceFile(Nd nd) {
    super(nd, null);
  }

  public IString getFilename() {
    return FILENAME.get(getNd(), this.address);
  }

  public void setFilename(String filename) {
    FILENAME.put(getNd(), this.address, filename);
  }

  public void setTimeLastScanned(long time) {
    TIME_LAST_SCANNED.put(getNd(), this.address, time);
  }

  public int getNumberOfErrors() {
    return NUMBER_OF_ERRORS.get(getNd(), this.address);
  }

  public void setNumberOfErrors(int errors) {
    NUMBER_OF_ERRORS.put(getNd(), this.address, errors);
  }

  /**
   * Only ApexType children are kept, in child order; other kinds of child are left out.
   */
  public List<ApexType> getTypes() {
    return getChildNodes(ApexType.class);
  }
}
