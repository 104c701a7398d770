// Stand-in for the Apex compiler's API: finds types outside the compiled sources (the index).
package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.symbol.type.TypeInfo;
import javax.annotation.Nullable;

public interface SymbolProvider {
  @Nullable
  TypeInfo find(StandardSymbolResolver symbols, String apexName);
}
