/*
 * Answers a language-server rename request for Apex code. It turns the cursor position into a
 * character offset and compiles the open document with a ReferenceSourceVisitor to find the symbol
 * at that offset. It then picks a RenameHandler by the kind of symbol. The handler is asked three
 * questions in a fixed order: whether the symbol can be renamed, whether the new name is a valid
 * identifier, and whether the new name conflicts with something. The first failing answer is shown
 * to the client as an error. Only when all three pass are the handler's document changes put into
 * the returned WorkspaceEdit.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.error.ErrorHandler;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built by Guice. The index and the server setup are held as Providers, and get() is called on
 * them during each request rather than when this object is constructed.
 */
public class StandardRenameProvider implements RenameProvider {

    private static final Logger logger = LoggerFactory.getLogger(StandardRenameProvider.class);
    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final Provider<ApexIndex> apexIndexProvider;
    private final Provider<ServerSetup> serverSetupProvider;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final VisitorFactory visitorFactory;
    private final ErrorHandler errorHandler;

    @Inject
    public StandardRenameProvider(
            ApexCompilerService compilerService,
            ApexDocumentService documentService,
            Provider<ApexIndex> apexIndexProvider,
            Provider<ServerSetup> serverSetupProvider,
            ReferenceLocationProvider referenceLocationProvider,
            VisitorFactory visitorFactory,
            ErrorHandler errorHandler) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.apexIndexProvider = apexIndexProvider;
        this.serverSetupProvider = serverSetupProvider;
        this.referenceLocationProvider = referenceLocationProvider;
        this.visitorFactory = visitorFactory;
        this.errorHandler = errorHandler;
    }

    @Override
    public WorkspaceEdit provideRename(RenameParams params) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        URI docUri = URI.create(params.getTextDocument().getUri());
        Optional<Document> optDoc = documentService.retrieve(docUri);
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        optDoc.ifPresent(
                doc -> {
                    try {
                        int lineOffset = doc.getLineOffset(params.getPosition().getLine());
                        int offset = lineOffset + params.getPosition().getCharacter();
                        ReferenceSourceVisitor visitor = new ReferenceSourceVisitor(offset);
                        // The visitor is set on the compiler before compile() so that it runs over
                        // this compilation and can report the symbol at the offset afterwards.
                        List<CodeUnit> codeUnits =
                                compilerService.setVisitor(visitor).addSources(doc).compile();
                        Optional<Either<TypeInfo, Member>> refSymbol = visitor.getSymbol();
                        // The first compiled unit is taken as this document's unit. Of the
                        // handlers, only LocalRenameHandler receives it.
                        CodeUnit codeUnit = codeUnits.get(0);
                        if (!refSymbol.isPresent()) {
                            return;
                        }
                        Optional<RenameHandler> renameHandler =
                                getRenameHandler(refSymbol.get(), params, codeUnit);

                        if (!renameHandler.isPresent()) {
                            return;
                        }
                        // check if symbol can be renamed
                        Optional<String> canRename = renameHandler.get().canBeRenamed();
                        // Each check returns a message only when it fails. Because of this order,
                        // a symbol that cannot be renamed is reported before any problem with the
                        // new name.
                        if (canRename.isPresent()) {
                            errorHandler.showError(
                                    serverSetupProvider.get().getLanguageClient(), canRename.get());
                            return;
                        }
                        // check if the identifier name is invalid
                        Optional<String> identifierInvalidError =
                                renameHandler.get().isIdentifierNameInvalid();
                        if (identifierInvalidError.isPresent()) {
                            errorHandler.showError(
                                    serverSetupProvider.get().getLanguageClient(),
                                    identifierInvalidError.get());
                            return;
                        }
                        // check for naming conflicts with the new name
                        Optional<String> conflictError = renameHandler.get().getConflictError();
                        if (conflictError.isPresent()) {
                            errorHandler.showError(
                                    serverSetupProvider.get().getLanguageClient(),
                                    conflictError.get());
                            return;
                        }

                        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges =
                                renameHandler.get().getDocumentChanges();
                        // Reached only after all three checks return empty, so a failed check
                        // leaves the edit with no document changes.
                        workspaceEdit.setDocumentChanges(documentChanges);
                    } catch (BadLocationException exception) {
                        // A bad position is only logged, and the client still receives the empty
                        // edit rather than an error.
                        logger.error("Encountered a bad location while providing rename", exception);
                    }
                });
        // The measured time covers the document lookup, the compilation, the handler checks and
        // building the edits.
        stopwatch.stop();
        logger.info(
                "Rename for {} took {} ms.",
                params.getTextDocument().getUri(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return workspaceEdit;
    }

    /**
     * Returns empty only when neither side of the Either is set. Any member kind not listed below
     * throws instead of returning empty.
     */
    private Optional<RenameHandler> getRenameHandler(
            Either<TypeInfo, Member> symbol, RenameParams params, CodeUnit codeUnit) {

        if (symbol.getLeft() != null) {
            return Optional.of(
                    new TypeRenameHandler(
                            symbol.getLeft(),
                            params,
                            compilerService,
                            referenceLocationProvider,
                            apexIndexProvider,
                            documentService));
        } else if (symbol.getRight() != null) {
            Member member = symbol.getRight();
            switch (member.getMemberType()) {
                case LOCAL:
                    return Optional.of(new LocalRenameHandler((LocalInfo) member, codeUnit, params));
                case METHOD:
                    MethodInfo method = (MethodInfo) member;
                    // A constructor has the same name as its type, so renaming a constructor is
                    // handled as renaming its defining type.
                    return method.isConstructor()
                            ? Optional.of(
                                    new TypeRenameHandler(
                                            method.getDefiningType(),
                                            params,
                                            compilerService,
                                            referenceLocationProvider,
                                            apexIndexProvider,
                                            documentService))
                            : Optional.of(
                                    new MethodRenameHandler(
                                            method,
                                            params,
                                            compilerService,
                                            apexIndexProvider,
                                            referenceLocationProvider,
                                            documentService,
                                            visitorFactory));

                case PROPERTY:
                case FIELD:
                // Dynamic members are grouped with fields and properties and cast to Variable, so
                // they share one handler.
                case DYNAMIC:
                    return Optional.of(
                            new FieldRenameHandler(
                                    (Variable) member,
                                    params,
                                    compilerService,
                                    apexIndexProvider,
                                    referenceLocationProvider,
                                    documentService,
                                    visitorFactory));

                default:
                    logger.error(
                            "Unknown member type encountered when handling renames: "
                                    + member.getMemberType().name());
                    throw new UnexpectedCodePathException(
                            "Unexpected member type for rename handler: "
                                    + member.getMemberType().name());
            }
        }

        return Optional.empty();
    }
}
