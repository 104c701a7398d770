// Stand-in for the Apex compiler's API: lower-case modifier and annotation names (e.g. "public", "static", "istest", "testmethod").
package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import com.google.common.collect.ImmutableSet;
import java.util.Collection;
import java.util.Set;

public final class ModifierGroup {
  private final Set<String> names;

  private ModifierGroup(Set<String> names) { this.names = names; }

  public static ModifierGroup of(Collection<String> names) {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    names.forEach(n -> b.add(n.toLowerCase()));
    return new ModifierGroup(b.build());
  }

  public boolean has(ModifierTypeInfo modifier) { return names.contains(modifier.getName()); }
  public boolean isTest() { return names.contains("istest") || names.contains("testmethod"); }
  public Set<String> getNames() { return names; }

  @Override
  public String toString() { return names.toString(); }
}
