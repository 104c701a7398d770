/*
 * Renames an Apex type by editing each reference location the index reports for the type and for
 * each of its constructors. For a top-level type whose declaring unit is found, it also renames
 * the source file and the matching metadata file. The constructor builds the qualified new name,
 * compiles every known document that references the type, and keeps the type's own code unit; the
 * checks and getDocumentChanges read this state later. Validation covers source origin, identifier
 * rules, the exception-name rule, an existing indexed type with the same new name and kind, and
 * clashes with inner classes, the enclosing type or its parent types.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.MoreStrings;
import apex.common.base.Result;
import apex.common.collect.MoreCollections;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Handles the renaming of a type, its constructor references and, for top-level types,
 * its source file. Reports duplicate type names and other naming conflicts.
 */
public class TypeRenameHandler implements RenameHandler {

    private final TypeInfo type;
    private final RenameParams renameParams;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final Provider<ApexIndex> apexIndexProvider;
    /**
     * The qualified name the type would have after the rename, built from its namespace, enclosing
     * type, unit type and the requested name. isTypePresent looks this name up in the index.
     */
    private final String newApexName;
    /**
     * The code unit that declares this type. It is empty for inner types and when no compiled unit
     * matches by case-insensitive name and by unit kind.
     */
    private final Optional<CodeUnit> sourceUnit;

    /**
     * All compilation happens here, so sourceUnit is fixed before any check or getDocumentChanges
     * runs.
     */
    TypeRenameHandler(
            TypeInfo type,
            RenameParams renameParams,
            ApexCompilerService compilerService,
            ReferenceLocationProvider referenceLocationProvider,
            Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService) {
        this.type = type;
        this.renameParams = renameParams;
        this.referenceLocationProvider = referenceLocationProvider;
        this.apexIndexProvider = apexIndexProvider;
        newApexName =
                TypeNameFactory.createApexName(
                        type.getNamespace(),
                        type.getEnclosingType(),
                        type.getUnitType(),
                        renameParams.getNewName());

        List<Location> referenceLocations =
                referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), type);
        // Grouping by URI compiles each referencing file once, however many references it holds.
        // URIs that the document service does not know are dropped by the filter that follows.
        Map<String, List<Location>> uriToLocations =
                referenceLocations.stream().collect(Collectors.groupingBy(Location::getUri));
        Document[] sourceDocuments =
                uriToLocations
                        .keySet()
                        .stream()
                        .map(u -> documentService.retrieve(URI.create(u)))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .toArray(Document[]::new);

        List<CodeUnit> referenceCodeUnits = compilerService.addSources(sourceDocuments).compile();
        // Inner types live inside another type's file, so they never get a file rename.
        if (!TypeInfoUtil.isTopLevel(type)) {
            sourceUnit = Optional.empty();
        } else {
            List<CodeUnit> units =
                    referenceCodeUnits
                            .stream()
                            .filter(
                                    c ->
                                            MoreStrings.equalsIgnoreCase(
                                                            c.getType().getApexName(),
                                                            type.getApexName())
                                                    && c.getType().getUnitType()
                                                            == type.getUnitType())
                            .collect(Collectors.toList());
            // If several compiled units match the type, the first one is used.
            sourceUnit = units.size() == 0 ? Optional.empty() : Optional.of(units.get(0));
        }
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        // build TextDocumentEdit for all type references.
        List<Location> locations =
                referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), type);
        Map<String, List<Location>> uriToLocations =
                locations.stream().collect(Collectors.groupingBy(Location::getUri));
        Map<String, List<TextEdit>> uriToTextEdits = new HashMap<>();

        // Produces one TextEdit per reference location, each replacing that range with the bare
        // new name rather than the qualified name.
        for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
            List<TextEdit> edits =
                    entry.getValue()
                            .stream()
                            .map(l -> new TextEdit(l.getRange(), renameParams.getNewName()))
                            .collect(Collectors.toList());
            uriToTextEdits.put(entry.getKey(), edits);
        }

        // build TextDocumentEdit for constructor references.
        List<MethodInfo> constructors =
                type.methods()
                        .all()
                        .stream()
                        .filter(MethodInfo::isConstructor)
                        .collect(Collectors.toList());
        // Constructor call sites are fetched separately for each constructor and merged into the
        // same per-URI edit lists. For example, a file with two type references and one
        // constructor call ends up with three edits.
        for (MethodInfo constructor : constructors) {
            List<Location> constructorReferences =
                    referenceLocationProvider.getReferenceLocations(
                            apexIndexProvider.get(), constructor);
            Map<String, List<Location>> uriToLocationsConst =
                    constructorReferences
                            .stream()
                            .collect(Collectors.groupingBy(Location::getUri));
            for (Map.Entry<String, List<Location>> entry : uriToLocationsConst.entrySet()) {
                List<TextEdit> edits =
                        entry.getValue()
                                .stream()
                                .map(l -> new TextEdit(l.getRange(), renameParams.getNewName()))
                                .collect(Collectors.toList());
                // Appending to the file's existing list keeps exactly one TextDocumentEdit per URI
                // in the result.
                if (uriToTextEdits.containsKey(entry.getKey())) {
                    uriToTextEdits.get(entry.getKey()).addAll(edits);
                } else {
                    uriToTextEdits.put(entry.getKey(), edits);
                }
            }
        }

        // A null version is passed, so no document version is attached to these edits.
        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges =
                uriToTextEdits
                        .keySet()
                        .stream()
                        .map(
                                uri ->
                                        Either.<TextDocumentEdit, ResourceOperation>forLeft(
                                                new TextDocumentEdit(
                                                        new VersionedTextDocumentIdentifier(
                                                                uri, null),
                                                        uriToTextEdits.get(uri))))
                        .collect(Collectors.toList());

        // File renames are appended after all text edits, and LSP clients apply documentChanges in
        // order, so file contents are edited before the files move. The metadata file is renamed
        // by appending METADATA_SUFFIX to both the old and the new URI.
        sourceUnit.ifPresent(
                unit -> {
                    String oldUri = unit.getSourceFile().getKnownName();
                    String newUri = RenameUtil.renameFileUri(oldUri, renameParams.getNewName());
                    documentChanges.add(Either.forRight(new RenameFile(oldUri, newUri)));
                    documentChanges.add(
                            Either.forRight(
                                    new RenameFile(
                                            oldUri.concat(RenameUtil.METADATA_SUFFIX),
                                            newUri.concat(RenameUtil.METADATA_SUFFIX))));
                });

        return documentChanges;
    }

    // check for conflicting type names before renaming the type
    @Override
    public Optional<String> getConflictError() {
        // Checks run in order and the first match wins: an existing type with the new name, then
        // inner-class clashes for non-inner types, then clashes with the enclosing type and its
        // parents for inner types.
        if (isTypePresent()) {
            return Optional.of(
                    I18nSupport.getLabel("duplicate.type.name", renameParams.getNewName()));
        }
        if (!TypeInfoUtil.isInnerType(type)) {
            // sourceUnit is filled only for top-level types whose declaring unit was compiled;
            // without it there are no inner classes to check.
            if (sourceUnit.isPresent() && hasConflictWithInnerClass()) {
                return Optional.of(I18nSupport.getLabel("new.name.conflict.inner"));
            }
        }
        // An inner type may not take its enclosing type's name, ignoring case, nor a single-part
        // name written in the enclosing type's extends or implements clause.
        if (TypeInfoUtil.isInnerType(type)) {
            if (MoreStrings.equalsIgnoreCase(
                    type.getEnclosingType().getCodeUnitDetails().getName(),
                    renameParams.getNewName())) {
                return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.outer"));
            } else if (hasConflictWithSuperType(renameParams.getNewName())) {
                return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.super.type"));
            } else if (hasConflictWithInterface(renameParams.getNewName())) {
                return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.interface"));
            }
        }

        return Optional.empty();
    }

    /**
     * Walks the declaring unit's AST; the scope starts false. visitEnd sets it to true when an
     * inner class's name equals the new name, ignoring case. No clash is reported when the renamed
     * type is a trigger.
     */
    private boolean hasConflictWithInnerClass() {
        return BooleanScope.evaluate(
                this.sourceUnit.get().getNode(),
                new AstVisitor<BooleanScope>() {
                    @Override
                    protected boolean defaultVisit() {
                        return true;
                    }

                    @Override
                    public void visitEnd(UserClass userClass, BooleanScope scope) {
                        if (userClass.getDefiningType() != null
                                && TypeInfoUtil.isInnerType(userClass.getDefiningType())
                                && type.getUnitType() != UnitType.TRIGGER) {
                            if (MoreStrings.equalsIgnoreCase(
                                    userClass.getDefiningType().getCodeUnitDetails().getName(),
                                    renameParams.getNewName())) {
                                scope.setValue(true);
                            }
                        }
                    }
                },
                false);
    }

    /**
     * Runs only when the enclosing type has a resolved super type and a written super-type
     * reference. For example, with "extends Base", the new name "base" conflicts, but "extends
     * Outer.Base" never does, because only one-part names are compared.
     */
    private boolean hasConflictWithSuperType(String newName) {
        if (type.getEnclosingType().parents().superType() != null) {
            if (type.getEnclosingType().getCodeUnitDetails().getSuperTypeRef().isPresent()) {
                return checkForConflictTypeRef(
                        newName,
                        type.getEnclosingType().getCodeUnitDetails().getSuperTypeRef().get());
            }
        }
        return false;
    }

    private boolean hasConflictWithInterface(String newName) {
        // The written interface references are scanned only when the enclosing type has immediate
        // interfaces, and the scan stops at the first clash.
        if (!MoreCollections.isNullOrEmpty(
                type.getEnclosingType().parents().immediateInterfaces())) {
            for (TypeRef interfaceTypeRef :
                    type.getEnclosingType().getCodeUnitDetails().getInterfaceTypeRefs()) {
                if (checkForConflictTypeRef(newName, interfaceTypeRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Java and array type references never conflict. A class reference conflicts only when it is a
     * single name equal to newName, ignoring case.
     */
    private boolean checkForConflictTypeRef(String newName, TypeRef typeRef) {
        return typeRef.accept(
                new TypeRef.Visitor<Boolean>() {
                    @Override
                    public Boolean visit(TypeRefs.JavaTypeRef typeRef) {
                        return false;
                    }

                    @Override
                    public Boolean visit(TypeRefs.ClassTypeRef typeRef) {
                        return typeRef.getNames().size() == 1
                                && MoreStrings.equalsIgnoreCase(
                                        typeRef.getNames().get(0).getValue(), newName);
                    }

                    @Override
                    public Boolean visit(TypeRefs.ArrayTypeRef typeRef) {
                        return false;
                    }
                });
    }

    @Override
    public Optional<String> canBeRenamed() {
        // Only types defined in Apex source can be renamed; any other type gets the
        // "cannot.rename" label.
        return type.getCodeUnitDetails().isApexSourceBased()
                ? Optional.empty()
                : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // Validation depends on the type kind and on whether the type is top-level, so the same
        // name can pass for one type and fail for another.
        Result<Void> validationResult =
                IdentifierValidator.get()
                        .validate(
                                type,
                                renameParams.getNewName(),
                                getTypeKind(),
                                TypeInfoUtil.isTopLevel(type),
                                false);
        if (validationResult.hasError()) {
            return Optional.of(validationResult.getError());
        }
        // An exception type's new name must satisfy TypeNameUtil.isException, and a non-exception
        // type's new name must not. The non-exception branch tests the lowercased name.
        if (ExceptionTypeInfoUtil.isException(type)) {
            if (!TypeNameUtil.isException(renameParams.getNewName())) {
                return Optional.of(I18nSupport.getLabel("new.name.invalid.exception"));
            }
        } else {
            if (TypeNameUtil.isException(renameParams.getNewName().toLowerCase())) {
                return Optional.of(I18nSupport.getLabel("new.name.cannot.end.exception"));
            }
        }

        return Optional.empty();
    }

    /**
     * The index read lock is held only for this lookup; try-with-resources releases it on return.
     * A hit counts only when the index entry has the same unit kind, compared as the index's
     * unit-type string against the enum name. For example, renaming a class to a name held by an
     * interface is not reported here.
     */
    private boolean isTypePresent() {
        ApexIndex apexIndex = apexIndexProvider.get();
        try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
            ApexTypeId apexId = apexIndex.findExactTypeId(newApexName);
            return apexId != null
                    && apexId.getType() != null
                    && apexId
                            .getType()
                            .getUnitType()
                            .getString()
                            .equals(type.getUnitType().name());
        }
    }

    /**
     * Maps the four supported unit types to validator kinds. Any other unit type throws, and that
     * exception propagates out of isIdentifierNameInvalid.
     */
    private IdentifierValidator.Type getTypeKind() {
        switch (type.getUnitType()) {
            case CLASS:
                return IdentifierValidator.Type.CLASS;
            case TRIGGER:
                return IdentifierValidator.Type.TRIGGER;
            case ENUM:
                return IdentifierValidator.Type.ENUM;
            case INTERFACE:
                return IdentifierValidator.Type.INTERFACE;
            default:
                throw new UnexpectedCodePathException(
                        type.getUnitType().name() + " kind cannot be handled by TypeRenameHandler ");
        }
    }
}
