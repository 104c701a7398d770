// Stand-in for the Apex compiler's API: a source range: line and column from 1, character offsets from 0 (end exclusive).
package apex.jorje.data;

public final class Location {
  private final int line, column, startIndex, endIndex;

  public Location(int line, int column, int startIndex, int endIndex) {
    this.line = line;
    this.column = column;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public int getLine() { return line; }
  public int getColumn() { return column; }
  public int getStartIndex() { return startIndex; }
  public int getEndIndex() { return endIndex; }

  @Override
  public String toString() {
    return line + ":" + column + "[" + startIndex + "," + endIndex + ")";
  }
}
