// Stand-in for the Apex compiler's API: resolves written type names through the built-ins, the compiler's batch and its symbol provider.
package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.symbol.type.TypeInfo;
import javax.annotation.Nullable;

public class StandardSymbolResolver {
  private final ApexCompiler compiler;

  public StandardSymbolResolver(ApexCompiler compiler) { this.compiler = compiler; }

  @Nullable
  public TypeInfo lookupTypeInfo(@Nullable TypeInfo referencingType, String typeName) {
    return compiler.lookupTypeInfo(referencingType, typeName);
  }
}
