/*
 * Answers a find-references request for a cursor position in an open document. The position
 * becomes a character offset, and the document is compiled with a visitor that records the symbol
 * found at that offset, either a type or a member. Types, fields, properties, dynamic members,
 * static methods and constructors are looked up across the index by the reference location
 * provider. Local variables are searched only inside the compiled document, and instance methods
 * use a separate provider call that also receives the compiler service. If the document is unknown
 * or no symbol is found, the result is an empty list.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.ReferenceLocationsUtil;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackedUsageReferenceStrategy implements ReferenceStrategy {
    private static final Logger logger = LoggerFactory.getLogger(TrackedUsageReferenceStrategy.class);

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    /**
     * Held as a provider, so each lookup fetches the index at call time; the instance-method path
     * receives the provider itself rather than an index.
     */
    private final Provider<ApexIndex> apexIndexProvider;
    private final ReferenceLocationProvider referenceLocationProvider;

    @Inject
    public TrackedUsageReferenceStrategy(
            ApexCompilerService compilerService,
            ApexDocumentService documentService,
            Provider<ApexIndex> apexIndexProvider,
            ReferenceLocationProvider referenceLocationProvider) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.apexIndexProvider = apexIndexProvider;
        this.referenceLocationProvider = referenceLocationProvider;
    }

    @Override
    public List<? extends Location> provideReferences(TextDocumentPositionParams params) {
        URI docUri = URI.create(params.getTextDocument().getUri());
        // When the document service has nothing for this URI, the lambda below never runs and the
        // empty list is returned.
        Optional<Document> optDoc = documentService.retrieve(docUri);

        // Filled from inside the lambdas below, which is why it is created up front and returned
        // after them.
        List<Location> items = Lists.newArrayList();
        optDoc.ifPresent(doc -> {
            try {
                // The offset is the document offset of the line's start plus the column, e.g. a
                // line starting at offset 40 with character 5 gives offset 45.
                int lineOffset = doc.getLineOffset(params.getPosition().getLine());
                int offset = lineOffset + params.getPosition().getCharacter();

                // The visitor records the symbol during compilation, so it must be set on the
                // compiler service before compile is called.
                ReferenceSourceVisitor referenceSourceVisitor = new ReferenceSourceVisitor(offset);

                // Only this one document is compiled, so the list's first entry is the unit for
                // this document.
                List<CodeUnit> codeUnits = compilerService.setVisitor(referenceSourceVisitor)
                        .addSources(doc)
                        .compile();

                // Empty when nothing at the offset resolved; the left side holds a type, the right
                // side a member.
                Optional<Either<TypeInfo, Member>> refSymbol = referenceSourceVisitor.getSymbol();
                refSymbol.ifPresent(symbol -> {
                    if(symbol.getLeft() != null) {
                        items.addAll(referenceLocationProvider.getReferenceLocations(
                                apexIndexProvider.get(), symbol.getLeft()));
                    } else if(symbol.getRight() != null) {
                        Member memberSymbol = symbol.getRight();
                        switch (memberSymbol.getMemberType()) {
                            case LOCAL:
                                // Local variable references are searched only in this single code
                                // unit, and every resulting location is tagged with the request's
                                // document URI.
                                CodeUnit rootNode = codeUnits.get(0);
                                List<apex.jorje.data.Location> matchingLocations =
                                        ReferenceLocationsUtil.getVariableReferenceLocations(rootNode,
                                                (Variable) memberSymbol);
                                // Locations.from converts each compiler location into an LSP
                                // location for the same document.
                                List<Location> localVarLocations = matchingLocations.stream()
                                        .map(ref -> Locations.from(docUri, ref))
                                        .collect(Collectors.toList());
                                items.addAll(localVarLocations);
                                break;
                            case DYNAMIC:
                            case FIELD:
                            case PROPERTY:
                                items.addAll(referenceLocationProvider.getReferenceLocations(
                                        apexIndexProvider.get(), memberSymbol));
                                break;
                            case METHOD:
                                MethodInfo method = (MethodInfo) memberSymbol;
                                // Static methods and constructors go through the same provider
                                // lookup as fields; every other method takes the instance-method
                                // path, which also gets the compiler service.
                                if(method.getModifiers().has(ModifierTypeInfos.STATIC) || method.isConstructor()) {
                                    items.addAll(referenceLocationProvider.getReferenceLocations(
                                            apexIndexProvider.get(), method));
                                } else {
                                    items.addAll(referenceLocationProvider.getInstanceMethodLocations(
                                            apexIndexProvider, compilerService, method));
                                }
                                break;
                            default:
                                // Any other member type is logged and then thrown; the exception
                                // is not a BadLocationException, so it propagates out of both
                                // lambdas to the caller.
                                String typeName = memberSymbol.getMemberType().name();
                                logger.error("Unknown member type encountered when processing find all references: "
                                        + typeName);
                                throw new UnexpectedCodePathException("unknown member type: "
                                        + typeName);
                        }
                    }
                });
            } catch (BadLocationException ble) {
                // Only a bad line position is caught; the request then returns whatever locations
                // were already gathered.
                logger.error("Encountered a bad location while providing definition", ble);
            }
        });
        return items;
    }
}
