/*
 * Produces run-test code lenses for one Apex document. provideCodeLenses looks the document up by
 * its URI and compiles it with a Visitor attached. The Visitor appends into the list it shares
 * with provideCodeLenses: one lens for each test-marked class and one for each test-marked method.
 * Each lens carries a command from the static builders and is pinned to the start of the
 * declaration's line.
 */
package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class ApexTestRunCodeLensesProvider implements CodeLensProvider {

    private static final String APEX_TEST_CLASS_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.test.class.run.delegate";

    private static final String APEX_TEST_CLASS_TITLE = "Run All Tests";

    private static final String APEX_TEST_METHOD_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.test.method.run.delegate";

    private static final String APEX_TEST_METHOD_TITLE = "Run Test";

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;

    @Inject
    public ApexTestRunCodeLensesProvider(
            ApexCompilerService compilerService, ApexDocumentService documentService) {
        this.compilerService = compilerService;
        this.documentService = documentService;
    }

    /**
     * Both builders pass the label as the only command argument, alongside a fixed title and
     * command id.
     */
    public static Command generateTestClassCommand(String label) {
        return new Command(
                APEX_TEST_CLASS_TITLE,
                APEX_TEST_CLASS_COMMAND_REFERENCE_ID,
                Lists.newArrayList(label));
    }

    public static Command generateTestMethodCommand(String label) {
        return new Command(
                APEX_TEST_METHOD_TITLE,
                APEX_TEST_METHOD_COMMAND_REFERENCE_ID,
                Lists.newArrayList(label));
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {
        // Created before compiling because the Visitor appends into this same list; if the URI
        // resolves to no document, it is returned empty.
        final List<CodeLens> codeLenses = Lists.newLinkedList();
        Optional<Document> optDoc =
                documentService.retrieve(URI.create(codeLensParams.getTextDocument().getUri()));

        optDoc.ifPresent(
                doc -> {
                    // The Visitor fills codeLenses as a side effect of this compile; nothing is
                    // read from the call's return value.
                    compilerService.setVisitor(new Visitor(codeLenses))
                            .addSources(doc)
                            .compileByPassValidation();
                });
        return codeLenses;
    }

    static final class Visitor extends AstVisitor<AdditionalPassScope> {

        private final List<CodeLens> codeLenses;

        Visitor(final List<CodeLens> codeLenses) {
            this.codeLenses = codeLenses;
        }

        @Override
        public boolean defaultVisit() {
            // Returning true for every node keeps the walk going below classes, so method nodes
            // nested in a class also reach visitEnd.
            return true;
        }

        @Override
        public void visitEnd(final UserClass node, final AdditionalPassScope scope) {
            final ModifierNode modifier = node.getModifiers();
            final ModifierGroup modifierGroup = modifier.getModifiers();
            // Only classes whose modifiers mark them as tests get a lens, and its argument is the
            // class's Apex name, e.g. MyTests.
            if (modifierGroup.isTest()) {
                final Command cmd =
                        generateTestClassCommand(node.getDefiningType().getApexName());
                final CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());

                codeLenses.add(codeLens);
            }
        }

        @Override
        public void visitEnd(final Method node, final AdditionalPassScope scope) {
            final MethodInfo methodInfo = node.getMethodInfo();

            if (methodInfo.getModifiers().isTest()) {
                // The argument joins the defining type and the method name with a dot, e.g. class
                // MyTests with method testInsert gives MyTests.testInsert.
                final String label =
                        methodInfo.getDefiningType().getApexName() + "." + methodInfo.getCanonicalName();
                final Command cmd = generateTestMethodCommand(label);
                final CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());

                codeLenses.add(codeLens);
            }
        }
    }

    public static CodeLens createCodeLens(Command cmd, int line) {
        final CodeLens codeLens = new CodeLens();
        codeLens.setCommand(cmd);

        final int lineNumberOffset = line - 1;
        final Position position = new Position();
        position.setLine(lineNumberOffset);
        codeLens.setRange(new Range(position, position));

        return codeLens;
    }
}
