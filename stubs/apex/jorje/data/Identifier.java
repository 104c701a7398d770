// Stand-in for the Apex compiler's API: a name as written, with its location.
package apex.jorje.data;

public final class Identifier {
  private final String value;
  private final Location loc;

  public Identifier(String value, Location loc) {
    this.value = value;
    this.loc = loc;
  }

  public String getValue() { return value; }
  public Location getLoc() { return loc; }

  @Override
  public String toString() { return value; }
}
