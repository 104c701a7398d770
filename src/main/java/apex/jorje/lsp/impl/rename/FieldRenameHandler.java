/*
 * Handles renaming a field, given as a Variable together with the rename parameters that carry the
 * new name. getDocumentChanges finds every reference through the reference location provider,
 * groups them by document and compiles those documents. For each reference, a conflict visitor
 * decides whether to write the bare new name or a fully qualified one, and in one inner-class case
 * extra rewrites are added. getConflictError compares the new name, ignoring case, with fields of
 * the defining type, its ancestors and its descendants in the index, reading the index under a
 * read lock. canBeRenamed and isIdentifierNameInvalid return a message when the rename is not
 * allowed and an empty Optional when it is.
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
import apex.jorje.lsp.impl.visitors.FieldNameConflictScope;
import apex.jorje.lsp.impl.visitors.InnerUserClassScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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

public class FieldRenameHandler implements RenameHandler {
    private static final Logger logger = LoggerFactory.getLogger(FieldRenameHandler.class);
    /**
     * The field being renamed; its defining type drives every conflict and validity check below.
     */
    private final Variable variable;
    /**
     * Supplies the new name used for edits, validation and conflict checks.
     */
    private final RenameParams renameParams;
    private final ApexCompilerService compilerService;
    private final Provider<ApexIndex> apexIndexProvider;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final ApexDocumentService documentService;
    private final VisitorFactory visitorFactory;

    FieldRenameHandler(
            Variable variable,
            RenameParams renameParams,
            ApexCompilerService compilerService,
            Provider<ApexIndex> apexIndexProvider,
            ReferenceLocationProvider referenceLocationProvider,
            ApexDocumentService apexDocumentService,
            VisitorFactory visitorFactory) {
        this.variable = variable;
        this.renameParams = renameParams;
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.referenceLocationProvider = referenceLocationProvider;
        this.documentService = apexDocumentService;
        this.visitorFactory = visitorFactory;
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        List<Location> fieldReferences = referenceLocationProvider.getReferenceLocations(
                apexIndexProvider.get(), variable);

        // Keys are location URI strings, so each entry holds all references in one document.
        Map<String, List<Location>> uriToLocations = fieldReferences.stream()
                .collect(Collectors.groupingBy(Location::getUri));

        // URIs whose document cannot be retrieved are dropped here, together with their locations
        // below, so every key looked up afterwards has a document and a code unit.
        Document[] sourceDocuments = uriToLocations.keySet().stream()
                .map(u -> documentService.retrieve(URI.create(u)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toArray(Document[]::new);

        // All retrieved documents are compiled in one pass, and RenameUtil pairs each document's
        // URI with its code unit.
        List<CodeUnit> codeUnits = compilerService.addSources(sourceDocuments).compile();
        Map<String, CodeUnit> uriToCodeUnit = RenameUtil.getUriToCodeUnitMap(sourceDocuments, codeUnits);
        // Keys are the documents' own URI strings; retainAll on the key-set view below removes
        // entries from uriToLocations whose location URI string has no matching document.
        Map<String, Document> uriToSourceDocument = Arrays.stream(sourceDocuments)
                .collect(Collectors.toMap(doc -> doc.getUri().toString(), doc -> doc));
        uriToLocations.keySet().retainAll(uriToSourceDocument.keySet());
        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges = new ArrayList<>();
        for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
            List<TextEdit> edits = new ArrayList<>();
            for(Location loc : entry.getValue()){
                try {
                    // The offset of the reference's start is line-start offset plus column, the
                    // same position the conflict visitor checks.
                    int lineOffset = uriToSourceDocument.get(entry.getKey()).getLineOffset(
                            loc.getRange().getStart().getLine());
                    int offset = lineOffset + loc.getRange().getStart().getCharacter();
                    // The scope starts without a conflict node; traversing the document with the
                    // conflict visitor records in it any node at this offset where the new name
                    // would clash.
                    FieldNameConflictScope fieldNameConflictScope =
                            new FieldNameConflictScope(renameParams.getNewName(), offset);
                    uriToCodeUnit.get(entry.getKey()).getNode().traverse(
                                    visitorFactory.createFieldNameConflictVisitor(), fieldNameConflictScope);
                    // The bare new name is used when no conflict was found, or when the
                    // conflicting node is already a fully qualified reference at this offset;
                    // otherwise RenameUtil builds a fully qualified name from the field and the
                    // new name.
                    String newText = (!fieldNameConflictScope.getNodeHavingConflict().isPresent())
                            || RenameUtil.isFullyQualifiedReference(
                            fieldNameConflictScope.getNodeHavingConflict().get(), offset)
                            ? renameParams.getNewName()
                            : RenameUtil.getFullyQualifiedName(variable, renameParams.getNewName());
                    edits.add(new TextEdit(loc.getRange(), newText));
                } catch (BadLocationException exception) {
                    // A reference whose line cannot be resolved gets no edit, and the loop
                    // continues with the remaining references.
                    logger.error("Encountered a bad location while providing rename", exception);
                }
            }
            // apply references inside the inner user class as well
            if (TypeInfoUtil.isInnerType(variable.getDefiningType())
                    && TypeInfoEquivalence.isEquivalent(
                            variable.getDefiningType().getEnclosingType(), uriToCodeUnit.get(entry.getKey()).getType())
                    && variable.getDefiningType().getEnclosingType().fields().all().stream()
                    .filter(fieldInfo -> fieldInfo.getModifiers().has(ModifierTypeInfos.STATIC))
                    .map(Member::getName)
                    .anyMatch(renameParams.getNewName()::equalsIgnoreCase)) {
                // In this case, we have to rename references inside the inner user class as well
                InnerUserClassScope innerUserClassScope = new InnerUserClassScope(variable.getDefiningType());
                // Reached only when the field's type is an inner type whose enclosing type matches
                // this document's unit type, and a static field of that enclosing type already has
                // the new name, ignoring case. The traversal stores the inner class in the scope,
                // and the rewrites built from it are appended to this document's edits.
                uriToCodeUnit.get(entry.getKey()).getNode().traverse(
                        visitorFactory.createInnerUserClassVisitor(), innerUserClassScope);
                edits.addAll(RenameUtil.fieldNameRewrites(
                        innerUserClassScope.getUserClass(), renameParams.getNewName()));
            }
            // One TextDocumentEdit per document, with no version number on the identifier.
            documentChanges.add(
                    Either.forLeft(
                            new TextDocumentEdit(new VersionedTextDocumentIdentifier(entry.getKey(), null), edits)));
        }
        return documentChanges;
    }

    @Override
    public Optional<String> getConflictError() {
        // Names are compared ignoring case, so renaming "count" to "Count" reports no conflict;
        // this also stops the field from matching itself in the checks below.
        if(renameParams.getNewName().equalsIgnoreCase(variable.getName())) {
            return Optional.empty();
        }
        // A resolver is built on a fresh compiler for each check and is used to turn index entries
        // into type information.
        return getFieldRenameConflictError(new StandardSymbolResolver(
                compilerService.createCompiler()), apexIndexProvider, renameParams, variable);
    }

    @Override
    public Optional<String> canBeRenamed() {
        // Returns the cannot.rename message unless the defining type comes from Apex source; an
        // empty result means renaming is allowed.
        return !variable.getDefiningType().getCodeUnitDetails().isApexSourceBased()
                ? Optional.of(I18nSupport.getLabel("cannot.rename"))
                : Optional.empty();
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is validated as a variable identifier in the context of the defining type,
        // and the first error message is returned if there is one.
        Result<Void> validationResult = IdentifierValidator.get().validate(
                 variable.getDefiningType(), renameParams.getNewName(), IdentifierValidator.Type.VARIABLE,
                false, false);
        if(validationResult.hasError()) {
            return Optional.of(validationResult.getError());
        }
        return Optional.empty();
    }

    private Optional<String> getFieldRenameConflictError(
            StandardSymbolResolver symbols,
            Provider<ApexIndex> apexIndexProvider,
            RenameParams params,
            Variable variable) {
        // Checks run in order (own type, ancestors, descendants), and the first hit decides the
        // message; the defining type's own fields count regardless of visibility.
        if(variable.getDefiningType().fields().all().stream()
                .map(Member::getName)
                .anyMatch(params.getNewName()::equalsIgnoreCase)) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict",
                    variable.getDefiningType().getApexName()));
         }
        Optional<TypeInfo> ancestorType = getAncestorTypeHavingFieldConflict(
                apexIndexProvider, symbols, params.getNewName(), variable.getDefiningType());
        if(ancestorType.isPresent()){
            return Optional.of(I18nSupport.getLabel(
                    "new.name.member.conflict", ancestorType.get().getApexName()));
        }
        // no need to check the descendants, if the variable being edited is private
        Optional<TypeInfo> descendantType = getDescendantTypeHavingFieldConflict(
                apexIndexProvider, symbols, params.getNewName(), variable.getDefiningType());
        if(!variable.getModifiers().has(ModifierTypeInfos.PRIVATE) && descendantType.isPresent()){
            return Optional.of(I18nSupport.getLabel(
                    "new.name.member.conflict", descendantType.get().getApexName()));
        }
        return Optional.empty();
    }

    // Returns a descendant of type 'typeInfo' that contains a field with name 'newName'
    private Optional<TypeInfo> getDescendantTypeHavingFieldConflict(
            Provider<ApexIndex> apexIndexProvider,
            StandardSymbolResolver symbols,
            String newName,
            TypeInfo typeInfo){
        // The read lock is held by try-with-resources for the whole recursive walk and released
        // when it returns.
        ApexIndex apexIndex = apexIndexProvider.get();
        try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
            ApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            return findDescendantTypeHavingFieldConflict(
                    apexIndexProvider,
                    symbols,
                    newName,
                    apexId.getChildren(),
                    new HashSet<>());
        }
    }

    // Recursively fetches the descendants of type 'typeInfo' having a field
    // with name 'newName'
    private Optional<TypeInfo> findDescendantTypeHavingFieldConflict(
            Provider<ApexIndex> apexIndexProvider,
            StandardSymbolResolver symbols,
            String newName,
            List<ApexTypeId> children,
            Set<String> visitedTypes) {
        // Depth first: each child's fields are checked before its own children are walked, and the
        // first type found is returned. Unlike the ancestor walk, private fields here also count.
        for(ApexTypeId childId : children){
            // Resolves the index entry into type information through the symbol resolver.
            TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, childId);
            if(apexTypeInfo.fields().all().stream()
                    .map(Member::getName)
                    .anyMatch(newName::equalsIgnoreCase)) {
                return Optional.of(apexTypeInfo);
            }
            // A type reached again, through another parent or a cycle, is not walked twice.
            if(visitedTypes.add(apexTypeInfo.getApexName())){
                Optional<TypeInfo> descendant = findDescendantTypeHavingFieldConflict(
                        apexIndexProvider, symbols, newName, childId.getChildren(), visitedTypes);
                if (descendant.isPresent()) {
                    return descendant;
                }
            }
        }
        return Optional.empty();
    }

    // Returns an ancestor of type 'typeInfo' having a field
    // with name 'newName'
    private Optional<TypeInfo> getAncestorTypeHavingFieldConflict(
            Provider<ApexIndex> apexIndexProvider,
            StandardSymbolResolver symbols,
            String newName,
            TypeInfo typeInfo){
        // The walk starts at the type's parent, so the type's own fields are left to the earlier
        // check; the read lock covers the whole chain.
        ApexIndex apexIndex = apexIndexProvider.get();
        try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
            ApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            return findAncestorTypeHavingFieldConflict(
                    apexIndexProvider, symbols, newName, apexId.getParent(), new HashSet<>());
        }
    }

    // Recursively fetches the ancestors of type 'typeInfo' having a field
    // with name 'newName'
    private Optional<TypeInfo> findAncestorTypeHavingFieldConflict(
            Provider<ApexIndex> apexIndexProvider,
            StandardSymbolResolver symbols,
            String newName,
            ApexTypeId apexId,
            Set<String> visitedTypes){
        // Each step marks the type visited, checks its non-private fields, then moves to its
        // parent unless that parent was already seen. For example, for A extends B extends C with
        // a public field named newName in C, B is checked, then C is returned.
        TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, apexId);
        visitedTypes.add(apexId.getApexName().getString());
        if(apexTypeInfo.fields().all().stream()
                .filter(f -> !f.getModifiers().has(ModifierTypeInfos.PRIVATE))
                .map(Member::getName)
                .anyMatch(newName::equalsIgnoreCase)) {
            return Optional.of(apexTypeInfo);
        }
        // The visited set ends the walk if the parent chain loops back to a type already checked.
        if(apexId.getParent() != null && !visitedTypes.contains(apexId.getParent().getApexName().getString())){
            return findAncestorTypeHavingFieldConflict(apexIndexProvider, symbols, newName, apexId.getParent(), visitedTypes);
        }
        return Optional.empty();
    }
}
