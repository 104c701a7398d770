/*
 * Starts a server on an empty temporary workspace and checks the capabilities that initialize
 * returns: full text sync, and support for references, rename, code lens and definitions. Shutdown
 * must finish within ten seconds. After the workspace is closed, the index database under
 * .sfdx/tools must exist and be non-empty.
 */
package apex.jorje.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageServerStartTest {
    @Test
    void initializeAnswersCapabilitiesAndShutdownCompletes(@TempDir Path root) throws Exception {
        try (TestWorkspace ws = new TestWorkspace(root)) {
            ServerCapabilities capabilities = ws.initializeResult.getCapabilities();
            assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
            assertTrue(capabilities.getReferencesProvider().getLeft());
            assertTrue(capabilities.getRenameProvider().getLeft());
            assertNotNull(capabilities.getCodeLensProvider());
            assertTrue(capabilities.getDefinitionProvider().getLeft());
            assertNotNull(ws.server.shutdown().get(10, TimeUnit.SECONDS));
        }
        assertTrue(Files.size(root.resolve(".sfdx/tools/apex.db")) > 0);
    }
}
