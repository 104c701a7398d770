// Stand-in for the Apex compiler's API: the result of compiling one source file.
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;
import java.util.Optional;

public final class CodeUnit {
  private final SourceFile sourceFile;
  private final Compilation node;
  private final List<String> errors;

  CodeUnit(SourceFile sourceFile, Compilation node, List<String> errors) {
    this.sourceFile = sourceFile;
    this.node = node;
    this.errors = errors;
  }

  public SourceFile getSourceFile() { return sourceFile; }
  public TypeInfo getType() { return node.getDefiningType(); }
  public Compilation getNode() { return node; }
  public Optional<List<String>> getErrors() { return Optional.of(errors); }

  public void additionalValidate(AstVisitor<AdditionalPassScope> visitor) {
    node.traverse(visitor, new AdditionalPassScope());
  }
}
