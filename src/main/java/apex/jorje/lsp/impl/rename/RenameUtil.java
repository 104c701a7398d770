/*
 * Static helpers for the rename handlers. Two AST rewrites replace unqualified field or method
 * references with their qualified form, and one check reports whether the reference at an offset
 * is qualified. A qualification rule produces "Type.name" for static members and "this.name"
 * otherwise. The remaining helpers look up type info with a cache fallback, pair documents with
 * compiled units by position, and derive a renamed file URI.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.inject.Provider;

import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.lsp4j.TextEdit;

public class RenameUtil {
  public static String METADATA_SUFFIX = "-meta.xml";

  /**
   * Visits the whole subtree, since defaultVisit returns true. Each variable expression whose
   * variable name equals newName, ignoring case, and whose previous context is NONE gets an edit.
   * The edit replaces its range with the variable's own name, qualified. For example, a static
   * field x of type Foo becomes "Foo.x".
   */
  static List<TextEdit> fieldNameRewrites(AstNode node, String newName) {
    ImmutableList.Builder<TextEdit> textEdits = ImmutableList.builder();
    node.traverse(
        new AstVisitor<NoopScope>() {
          @Override
          public boolean defaultVisit() {
            return true;
          }

          @Override
          public void visitEnd(VariableExpression expression, NoopScope scope) {
            super.visitEnd(expression, scope);
            Variable variable = expression.getVariable();
            if (variable != null
                && variable.getName().equalsIgnoreCase(newName)
                && expression.getContext().previous == IdentifierContext.NONE) {
              textEdits.add(
                  new TextEdit(
                      Locations.Ranges.from(expression.getLoc()), getFullyQualifiedName(variable)));
            }
          }
        },
        NoopScope.get());
    return textEdits.build();
  }

  /**
   * Works like the field rewrite, but for method calls. A call is matched when its resolved
   * method's signature is equivalent to newSignature and its reference context is NONE. The call's
   * whole location range is replaced with the resolved method's qualified name.
   */
  static List<TextEdit> methodNameRewrites(AstNode node, Signature newSignature) {
    ImmutableList.Builder<TextEdit> textEdits = ImmutableList.builder();
    node.traverse(
        new AstVisitor<NoopScope>() {
          @Override
          public boolean defaultVisit() {
            return true;
          }

          @Override
          public void visitEnd(MethodCallExpression expression, NoopScope scope) {
            super.visitEnd(expression, scope);
            Optional<MethodInfo> method = expression.getMethod();
            if (method.isPresent()
                && SignatureEquivalence.isEquivalent(newSignature, method.get().getSignature())
                && expression.getReferenceContext().getContext() == IdentifierContext.NONE) {
              textEdits.add(
                  new TextEdit(
                      Locations.Ranges.from(expression.getLoc()), getFullyQualifiedName(method.get())));
            }
          }
        },
        NoopScope.get());
    return textEdits.build();
  }

  /**
   * Starts as true. Any variable expression or method call with no qualifying context, whose
   * location range contains the offset (both ends inclusive), sets the result to false. For
   * example, an unqualified call spanning 45..60 with offset 50 gives false.
   */
  static boolean isFullyQualifiedReference(AstNode node, int offset) {
    return BooleanScope.evaluate(
        node,
        new AstVisitor<BooleanScope>() {
          @Override
          public boolean defaultVisit() {
            return true;
          }

          @Override
          public void visitEnd(VariableExpression expression, BooleanScope scope) {
            super.visitEnd(expression, scope);
            if (expression.getLoc().getStartIndex() <= offset
                && expression.getLoc().getEndIndex() >= offset
                && expression.getContext().previous == IdentifierContext.NONE) {
              scope.setValue(false);
            }
          }

          @Override
          public void visitEnd(MethodCallExpression expression, BooleanScope scope) {
            super.visitEnd(expression, scope);
            if (expression.getLoc().getStartIndex() <= offset
                && expression.getLoc().getEndIndex() >= offset
                && expression.getReferenceContext().getContext() == IdentifierContext.NONE) {
              scope.setValue(false);
            }
          }
        },
        true);
  }

  private static String getFullyQualifiedName(Member member) {
    return getFullyQualifiedName(member, member.getName());
  }

  /**
   * For a static member of Foo with newName "bar", this gives "Foo.bar". For an instance member,
   * it gives "this.bar".
   */
  static String getFullyQualifiedName(Member member, String newName) {
    return member.getModifiers().has(ModifierTypeInfos.STATIC)
        ? member.getDefiningType().getApexName() + "." + newName
        : "this." + newName;
  }

  static TypeInfo getTypeInfo(
      Provider<ApexIndex> apexIndexProvider, StandardSymbolResolver symbols, ApexTypeId apexId) {
    // The cache is keyed by the type's Apex name. On a miss, a resolved virtual type is built from
    // the index entry.
    TypeInfo cachedInfo = TypeInfoCache.getTypeInfo(apexId.getApexName().toString());
    return cachedInfo != null
        ? cachedInfo
        : new VirtualStandardTypeInfo.Builder(symbols, apexIndexProvider)
            .setApexTypeId(apexId)
            .buildResolved();
  }

  static Map<String, CodeUnit> getUriToCodeUnitMap(
      Document[] sourceDocuments, List<CodeUnit> codeUnits) {
    Map<String, CodeUnit> uriToCodeUnit = new HashMap<>();
    // Pairs documents and units by index, so codeUnits must hold at least one entry per document,
    // in the same order.
    for (int i = 0; i < sourceDocuments.length; i++) {
      uriToCodeUnit.put(sourceDocuments[i].getUri().toString(), codeUnits.get(i));
    }
    return uriToCodeUnit;
  }

  static String renameFileUri(String oldUri, String newName) {
    String oldFileName = Paths.get(URI.create(oldUri)).getFileName().toString();
    // Keeps everything from the first dot of the old file name onward. For example,
    // "Foo.cls-meta.xml" renamed to "Bar" becomes "Bar.cls-meta.xml", and that file name is
    // substituted into the URI.
    String newFileName = newName + oldFileName.substring(oldFileName.indexOf("."));
    return oldUri.replace(oldFileName, newFileName);
  }
}
