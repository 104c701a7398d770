package apex.jorje.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageServerStartTest {
    @Test
    void initializeAnswersCapabilitiesAndShutdownCompletes(@TempDir Path root) throws Exception {
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\":[{\"path\":\"force-app\"}]}");
        Injector injector = Guice.createInjector(new ApexLanguageServerModule());
        ApexLanguageServer server = injector.getInstance(ApexLanguageServer.class);
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());

        ServerCapabilities capabilities = server.initialize(params).get(10, TimeUnit.SECONDS).getCapabilities();
        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertTrue(capabilities.getReferencesProvider().getLeft());
        assertTrue(capabilities.getRenameProvider().getLeft());
        assertNotNull(capabilities.getCodeLensProvider());
        assertTrue(capabilities.getDefinitionProvider().getLeft());

        // The prelude and then the indexer start in the background; let them finish before stopping.
        injector.getInstance(ServiceManager.class).awaitHealthy(60, TimeUnit.SECONDS);
        ApexIndexer indexer = injector.getInstance(ApexIndexer.class);
        assertTrue(indexer.getStartupLatch().await(60, TimeUnit.SECONDS));
        assertNotNull(server.shutdown().get(10, TimeUnit.SECONDS));
        indexer.stopAsync().awaitTerminated(10, TimeUnit.SECONDS);
        assertTrue(Files.exists(root.resolve(".sfdx/tools/apex.db")));
    }
}
