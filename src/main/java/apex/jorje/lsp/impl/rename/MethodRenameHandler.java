/*
 * Renames a method: the constructor builds the signature the method will have under the new name,
 * keeping its defining type, return type and parameter types. getDocumentChanges finds every
 * reference, compiles the documents that hold them, and writes one edit per reference. Where an
 * inner class around a reference would capture the plain name, the edit uses the qualified name
 * instead. getConflictError looks for an equivalent signature in the defining type, its ancestors
 * and, for non-private methods, its descendants, walking the index hierarchy under a read lock.
 * canBeRenamed and isIdentifierNameInvalid check whether the rename may go ahead.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.visitors.InnerUserClassScope;
import apex.jorje.lsp.impl.visitors.MethodNameConflictScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodRenameHandler implements RenameHandler {
  private static final Logger logger = LoggerFactory.getLogger(MethodRenameHandler.class);
  private final MethodInfo method;
  private final RenameParams renameParams;
  /**
   * The signature the method will have after the rename. It is used both to detect conflicts and
   * to find existing calls that already resolve to a method with that signature.
   */
  private final Signature newMethodSignature;
  private final ApexCompilerService compilerService;
  private final Provider<ApexIndex> apexIndexProvider;
  private final ReferenceLocationProvider referenceLocationProvider;
  private final ApexDocumentService documentService;
  private final VisitorFactory visitorFactory;

  MethodRenameHandler(
      MethodInfo method,
      RenameParams renameParams,
      ApexCompilerService compilerService,
      Provider<ApexIndex> apexIndexProvider,
      ReferenceLocationProvider referenceLocationProvider,
      ApexDocumentService documentService,
      VisitorFactory visitorFactory) {
    this.method = method;
    this.renameParams = renameParams;
    this.compilerService = compilerService;
    this.apexIndexProvider = apexIndexProvider;
    this.referenceLocationProvider = referenceLocationProvider;
    this.documentService = documentService;
    this.visitorFactory = visitorFactory;
    // Built once here, so the new name must already be set in renameParams when the handler is
    // constructed.
    this.newMethodSignature =
        SignatureFactory.create(
            renameParams.getNewName(),
            method.getDefiningType(),
            method.getReturnType(),
            method.getParameterTypes());
  }

  @Override
  public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
    // Static methods are looked up directly in the index. Instance methods take the separate
    // instance-method lookup, which also gets the index provider and the compiler service.
    List<Location> methodReferenceLocations =
        method.getModifiers().has(ModifierTypeInfos.STATIC)
            ? referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), method)
            : referenceLocationProvider.getInstanceMethodLocations(
                apexIndexProvider, compilerService, method);
    // Gives each document URI the list of reference ranges inside it, so each document receives a
    // single TextDocumentEdit.
    Map<String, List<Location>> uriToLocations =
        methodReferenceLocations.stream().collect(Collectors.groupingBy(Location::getUri));

    // Documents the document service cannot return are dropped here. The array order matters,
    // because compiled units are paired with documents by position.
    Document[] sourceDocuments =
        uriToLocations
            .keySet()
            .stream()
            .map(u -> documentService.retrieve(URI.create(u)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toArray(Document[]::new);
    // getUriToCodeUnitMap pairs documents and units by index, so compile must return one unit per
    // source, in the order the sources were added.
    List<CodeUnit> codeUnits = compilerService.addSources(sourceDocuments).compile();
    Map<String, CodeUnit> uriToCodeUnit =
        RenameUtil.getUriToCodeUnitMap(sourceDocuments, codeUnits);
    Map<String, Document> uriToSourceDocument =
        Arrays.stream(sourceDocuments)
            .collect(Collectors.toMap(doc -> doc.getUri().toString(), doc -> doc));
    // Locations in documents that cannot be retrieved get no edit.
    uriToLocations.keySet().retainAll(uriToSourceDocument.keySet());

    List<Either<TextDocumentEdit, ResourceOperation>> documentChanges = new ArrayList<>();
    for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
      List<TextEdit> edits = new ArrayList<>();
      for (Location loc : entry.getValue()) {
        try {
          int lineOffset =
              uriToSourceDocument.get(entry.getKey()).getLineOffset(loc.getRange().getStart().getLine());
          int offset = lineOffset + loc.getRange().getStart().getCharacter();

          // Traversing the whole code unit with this scope lets the visitor record an inner class,
          // around the offset, that has a method conflicting with the new signature.
          MethodNameConflictScope methodNameConflictScope =
              new MethodNameConflictScope(newMethodSignature, offset);
          uriToCodeUnit
              .get(entry.getKey())
              .getNode()
              .traverse(visitorFactory.createMethodNameConflictVisitor(), methodNameConflictScope);
          // Check if rename from inner class is needed
          // If an inner class around this reference has a conflicting method and the reference is
          // unqualified, the plain new name would bind to that inner method, so the qualified form
          // ("Type.name" or "this.name") is written instead.
          String newText =
              (methodNameConflictScope.getInnerClassHavingConflict().isPresent()
                      && !RenameUtil.isFullyQualifiedReference(
                          methodNameConflictScope.getInnerClassHavingConflict().get(), offset))
                  ? RenameUtil.getFullyQualifiedName(method, renameParams.getNewName())
                  : renameParams.getNewName();
          edits.add(new TextEdit(loc.getRange(), newText));
        } catch (BadLocationException exception) {
          logger.error("Encountered a bad location while providing rename", exception);
        }
      }

      // If the outer class has a static method with the same signature, update references if needed
      if (TypeInfoUtil.isInnerType(method.getDefiningType())
          && TypeInfoEquivalence.isEquivalent(
              method.getDefiningType().getEnclosingType(),
              uriToCodeUnit.get(entry.getKey()).getType())
          && method
              .getDefiningType()
              .getEnclosingType()
              .methods()
              .all()
              .stream()
              .filter(m -> m.getModifiers().has(ModifierTypeInfos.STATIC))
              .map(MethodInfo::getSignature)
              .anyMatch(s -> SignatureEquivalence.isEquivalent(s, newMethodSignature))) {
        // Reached only when three things hold: the renamed method belongs to an inner type, this
        // document's unit is that inner type's enclosing type, and the enclosing type has a static
        // method equivalent to the new signature. The visitor locates the inner class node in this
        // unit.
        InnerUserClassScope innerUserClassScope = new InnerUserClassScope(method.getDefiningType());
        uriToCodeUnit
            .get(entry.getKey())
            .getNode()
            .traverse(visitorFactory.createInnerUserClassVisitor(), innerUserClassScope);
        // Inside the inner class, unqualified calls that currently resolve to the outer static
        // method are rewritten to "Outer.name". After the inner method takes the same name, those
        // calls keep binding to the outer method. These edits are added after the per-reference
        // edits for the same document.
        edits.addAll(
            RenameUtil.methodNameRewrites(innerUserClassScope.getUserClass(), newMethodSignature));
      }
      // One edit is added per URI, even when every location in it failed. No document version is
      // given.
      documentChanges.add(
          Either.forLeft(
              new TextDocumentEdit(
                  new VersionedTextDocumentIdentifier(entry.getKey(), null), edits)));
    }
    return documentChanges;
  }

  @Override
  public Optional<String> getConflictError() {
    // A new name equal to the current one apart from case skips the whole conflict search and
    // reports no conflict.
    if (renameParams.getNewName().equalsIgnoreCase(method.getName())) {
      return Optional.empty();
    }
    return getMethodRenameConflictError(
        new StandardSymbolResolver(compilerService.createCompiler()),
        apexIndexProvider,
        newMethodSignature,
        method);
  }

  @Override
  public Optional<String> canBeRenamed() {
    // Only methods whose defining type comes from Apex source can be renamed. Any other type
    // returns the localized "cannot.rename" message.
    return method.getDefiningType().getCodeUnitDetails().isApexSourceBased()
        ? Optional.empty()
        : Optional.of(I18nSupport.getLabel("cannot.rename"));
  }

  @Override
  public Optional<String> isIdentifierNameInvalid() {
    Result<Void> validationResult =
        IdentifierValidator.get()
            .validate(
                method.getDefiningType(),
                renameParams.getNewName(),
                IdentifierValidator.Type.METHOD,
                false,
                false);
    if (validationResult.hasError()) {
      return Optional.of(validationResult.getError());
    }
    return Optional.empty();
  }

  /**
   * Checks run in order: defining type, then ancestors, then descendants. The first match wins,
   * and the message names the type where the conflict was found.
   */
  private Optional<String> getMethodRenameConflictError(
      StandardSymbolResolver symbols,
      Provider<ApexIndex> apexIndexProvider,
      Signature signature,
      MethodInfo method) {
    // Every method of the defining type counts here, private ones included, unlike the ancestor
    // check.
    if (method
        .getDefiningType()
        .methods()
        .all()
        .stream()
        .map(MethodInfo::getSignature)
        .anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))) {
      return Optional.of(
          I18nSupport.getLabel("new.name.member.conflict", method.getDefiningType().getApexName()));
    }
    Optional<TypeInfo> ancestorType =
        getAncestorTypeHavingMethodConflict(
            apexIndexProvider, symbols, signature, method.getDefiningType());
    if (ancestorType.isPresent()) {
      return Optional.of(
          I18nSupport.getLabel("new.name.member.conflict", ancestorType.get().getApexName()));
    }

    Optional<TypeInfo> descendantType =
        getDescendantTypeHavingMethodConflict(
            apexIndexProvider, symbols, signature, method.getDefiningType());
    // A descendant conflict is reported only for non-private methods. For a private method, the
    // descendant search still runs, but its result is ignored.
    if (!method.getModifiers().has(ModifierTypeInfos.PRIVATE) && descendantType.isPresent()) {
      return Optional.of(
          I18nSupport.getLabel("new.name.member.conflict", descendantType.get().getApexName()));
    }
    return Optional.empty();
  }

  private Optional<TypeInfo> getDescendantTypeHavingMethodConflict(
      Provider<ApexIndex> apexIndexProvider,
      StandardSymbolResolver symbols,
      Signature signature,
      TypeInfo typeInfo) {
    ApexIndex apexIndex = apexIndexProvider.get();

    // try-with-resources keeps the index read lock for the whole recursive walk and releases it
    // even if the walk throws.
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      ApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
      return findDescendantTypeHavingMethodConflict(
          apexIndexProvider, symbols, signature, apexId.getChildren(), new HashSet<>());
    }
  }

  private Optional<TypeInfo> findDescendantTypeHavingMethodConflict(
      Provider<ApexIndex> apexIndexProvider,
      StandardSymbolResolver symbols,
      Signature signature,
      List<ApexTypeId> children,
      HashSet<String> visitedTypes) {
    // Depth-first walk. Each child is checked for a conflict before its own children are searched,
    // and the first match found is returned.
    for (ApexTypeId childId : children) {
      TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, childId);
      if (apexTypeInfo
          .methods()
          .all()
          .stream()
          .map(MethodInfo::getSignature)
          .anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))) {
        return Optional.of(apexTypeInfo);
      }
      // visitedTypes stops a type's subtree from being expanded twice. A type reached again is
      // still checked for a conflict, but its children are not searched again.
      if (!visitedTypes.contains(apexTypeInfo.getApexName())) {
        visitedTypes.add(apexTypeInfo.getApexName());
        Optional<TypeInfo> descendantType =
            findDescendantTypeHavingMethodConflict(
                apexIndexProvider, symbols, signature, childId.getChildren(), visitedTypes);
        if (descendantType.isPresent()) {
          return descendantType;
        }
      }
    }
    return Optional.empty();
  }

  private Optional<TypeInfo> getAncestorTypeHavingMethodConflict(
      Provider<ApexIndex> apexIndexProvider,
      StandardSymbolResolver symbols,
      Signature signature,
      TypeInfo typeInfo) {
    ApexIndex apexIndex = apexIndexProvider.get();

    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      ApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
      // The climb starts at the direct parent. Object and System.ApexBaseClass start out as
      // visited, so the recursion never moves up into them from a child. The first parent passed
      // here is examined without that check.
      return findAncestorTypeHavingMethodConflict(
          apexIndexProvider,
          symbols,
          signature,
          apexId.getParent(),
          Sets.newHashSet("Object", "System.ApexBaseClass"));
    }
  }

  private Optional<TypeInfo> findAncestorTypeHavingMethodConflict(
      Provider<ApexIndex> apexIndexProvider,
      StandardSymbolResolver symbols,
      Signature signature,
      ApexTypeId apexId,
      HashSet<String> visitedTypes) {
    TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, apexId);
    // The name is recorded before recursing, so a cycle in the parent chain ends instead of
    // recursing forever.
    visitedTypes.add(apexId.getApexName().getString());
    // Private methods of an ancestor are filtered out, so only non-private ancestor methods count
    // as conflicts.
    if (apexTypeInfo
        .methods()
        .all()
        .stream()
        .filter(m -> !m.getModifiers().has(ModifierTypeInfos.PRIVATE))
        .map(MethodInfo::getSignature)
        .anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))) {
      return Optional.of(apexTypeInfo);
    }
    // The climb stops at the top of the chain, where the parent is null, or at a name already
    // visited or pre-seeded.
    if (apexId.getParent() != null
        && !visitedTypes.contains(apexId.getParent().getApexName().getString())) {
      return findAncestorTypeHavingMethodConflict(
          apexIndexProvider, symbols, signature, apexId.getParent(), visitedTypes);
    }
    return Optional.empty();
  }
}
