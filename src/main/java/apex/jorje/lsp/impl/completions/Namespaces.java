package apex.jorje.lsp.impl.completions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/** The namespace folders that src/main/resources/StandardApexLibrary ships. */
public final class Namespaces {
  /**
   * Keep in step with the folder names under StandardApexLibrary.
   */
  public static final Set<String> NAMESPACES = ImmutableSet.of("System");

  private Namespaces() {}
}
