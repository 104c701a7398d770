// Stand-in for the Apex compiler's API: collection helpers.
package apex.common.collect;

import java.util.Collection;

public final class MoreCollections {
  private MoreCollections() {}

  public static boolean isNullOrEmpty(Collection<?> c) {
    return c == null || c.isEmpty();
  }
}
