/*
 * Lists test methods by asking the code lens provider for each project file's lenses and keeping
 * the lenses whose command is the Run Test method command. Files come from SfdxProjects across
 * every namespace and are visited in sorted URI order. If a file's lenses throw, the file is
 * logged and skipped, so the remaining files still count. The result is built synchronously and
 * returned as an already completed future.
 */
package apex.jorje.lsp.impl.tests;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.tests.TestMethodInfo;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.codeLens.ApexTestRunCodeLensesProvider;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The test methods of the project's files, found through the "Run Test" code lenses. */
public class ApexTestService implements TestService {
    private static final Logger logger = LoggerFactory.getLogger(ApexTestService.class);
    /**
     * The command id is read from a lens built with an empty argument, so only the command string
     * is compared, never the argument.
     */
    private static final String TEST_METHOD_COMMAND =
            ApexTestRunCodeLensesProvider.generateTestMethodCommand("").getCommand();

    private final SfdxProjects sfdxProjects;
    private final CodeLensProvider codeLensProvider;

    @Inject
    public ApexTestService(SfdxProjects sfdxProjects, CodeLensProvider codeLensProvider) {
        this.sfdxProjects = sfdxProjects;
        this.codeLensProvider = codeLensProvider;
    }

    @Override
    public CompletableFuture<List<TestMethodInfo>> getTestMethods() {
        List<TestMethodInfo> result = new ArrayList<>();
        sfdxProjects.getSfdxFiles().values().stream().flatMap(Set::stream).sorted().forEach(uri -> {
            try {
                addTestMethods(uri, result);
            } catch (RuntimeException e) {
                logger.error("Unable to find the test methods of {}", uri, e);
            }
        });
        return CompletableFuture.completedFuture(result);
    }

    private void addTestMethods(URI uri, List<TestMethodInfo> result) {
        CodeLensParams params = new CodeLensParams(new TextDocumentIdentifier(uri.toString()));
        for (CodeLens lens : codeLensProvider.provideCodeLenses(params)) {
            Command command = lens.getCommand();
            // A lens becomes a result only when its command is the test method command. The lens's
            // range becomes the method's location.
            if (TEST_METHOD_COMMAND.equals(command.getCommand())) {
                // The argument is "Type.method"; the type may itself hold dots (ns.Type, Outer.Inner).
                String label = String.valueOf(command.getArguments().get(0));
                // Example: the label ns.Outer.testFoo splits at its last dot into method testFoo
                // and class ns.Outer.
                int dot = label.lastIndexOf('.');
                result.add(new TestMethodInfo(label.substring(dot + 1), label.substring(0, dot),
                        new Location(uri.toString(), lens.getRange())));
            }
        }
    }
}
