/*
 * Index record for one occurrence of a symbol name in a resource file, stored as a child of that
 * file. SYMBOL_NAME is a search key registered with ApexIndex.REFERENCES_BY_TARGET_SYMBOL, so
 * writing a reference also makes it findable by symbol name from the index, while the four ints
 * hold its position. Records are written once, in the constructor that takes a file, and read
 * through the getters.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.lsp.impl.index.ApexIndex;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One place in a resource file that names a symbol: the symbol name (see
 * {@code ReferenceInfo.symbolName}) and the range of the name, as in {@code apex.jorje.data.Location}
 * (line and column from 1, start and end character offsets).
 */
public class ApexReference extends ApexTreeNode {
  public static final FieldSearchKey<ApexIndex> SYMBOL_NAME;
  public static final FieldInt LINE;
  public static final FieldInt COLUMN;
  public static final FieldInt START_INDEX;
  public static final FieldInt END_INDEX;

  @SuppressWarnings("hiding")
  public static final StructDef<ApexReference> type;

  static {
    type = StructDef.create(ApexReference.class, ApexTreeNode.type);
    // Creating the name as a search key ties the values put into it to the index's by-symbol
    // lookup; a plain string field would store the name but could not be searched.
    SYMBOL_NAME = FieldSearchKey.create(type, ApexIndex.REFERENCES_BY_TARGET_SYMBOL);
    LINE = type.addInt();
    COLUMN = type.addInt();
    START_INDEX = type.addInt();
    END_INDEX = type.addInt();
    type.done();
  }

  /**
   * Wraps an existing record at address, for example one found through the by-symbol lookup.
   */
  public ApexReference(Nd nd, long address) {
    super(nd, address);
  }

  public ApexReference(
      Nd nd, ApexResourceFile file, String symbolName, int line, int column, int startIndex, int endIndex) {
    super(nd, file);
    // Putting the name both stores it and enters this record into the by-symbol lookup, so the
    // reference can be found by name as soon as it is written.
    SYMBOL_NAME.put(nd, this.address, symbolName);
    LINE.put(nd, this.address, line);
    COLUMN.put(nd, this.address, column);
    START_INDEX.put(nd, this.address, startIndex);
    END_INDEX.put(nd, this.address, endIndex);
  }

  /**
   * The parent node is the ApexResourceFile that was passed to the constructor.
   */
  public ApexResourceFile getResourceFile() {
    return (ApexResourceFile) getParentNode();
  }

  public IString getSymbolName() {
    return SYMBOL_NAME.get(getNd(), this.address);
  }

  public int getLine() {
    return LINE.get(getNd(), this.address);
  }

  public int getColumn() {
    return COLUMN.get(getNd(), this.address);
  }

  public int getStartIndex() {
    return START_INDEX.get(getNd(), this.address);
  }

  public int getEndIndex() {
    return END_INDEX.get(getNd(), this.address);
  }
}
