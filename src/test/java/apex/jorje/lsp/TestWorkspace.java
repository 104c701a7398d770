package apex.jorje.lsp;

import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/**
 * A temporary sfdx workspace served by the server as the launcher joins it: the Guice module,
 * initialize, and the prelude and indexer scans finished.
 */
public final class TestWorkspace implements AutoCloseable {
    public final Path root;
    public final Injector injector;
    public final ApexLanguageServer server;
    public final InitializeResult initializeResult;

    /** files: relative path, content, relative path, content, ... */
    public TestWorkspace(Path root, String... files) throws Exception {
        this(root, binder -> { }, files);
    }

    /** override: bindings that take the place of the module's. */
    public TestWorkspace(Path root, Module override, String... files) throws Exception {
        this.root = root;
        write("sfdx-project.json", "{\"packageDirectories\":[{\"path\":\"force-app\"}]}");
        // Files come in path and content pairs. An odd count runs past the array when reading the
        // last content.
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        // Modules.override lets a test replace any binding of the server module.
        injector = Guice.createInjector(Modules.override(new ApexLanguageServerModule()).with(override));
        server = injector.getInstance(ApexLanguageServer.class);
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        initializeResult = server.initialize(params).get(10, TimeUnit.SECONDS);
        // Each wait has its own timeout, so a slow start fails the constructor instead of hanging
        // the test.
        injector.getInstance(ServiceManager.class).awaitHealthy(60, TimeUnit.SECONDS);
        if (!indexer().getStartupLatch().await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the workspace scan did not finish");
        }
    }

    public ApexIndexer indexer() {
        return injector.getInstance(ApexIndexer.class);
    }

    public Path write(String relativePath, String content) {
        Path file = root.resolve(relativePath);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    public String uri(String relativePath) {
        return root.resolve(relativePath).toUri().toString();
    }

    public TextDocumentIdentifier doc(String relativePath) {
        return new TextDocumentIdentifier(uri(relativePath));
    }

    /** The position of the nth (from 0) occurrence of needle in the file, plus shift characters. */
    public Position position(String relativePath, String needle, int nth, int shift) throws IOException {
        String text = Files.readString(root.resolve(relativePath));
        int offset = -1;
        // Each search starts one past the previous hit, so overlapping occurrences count. For
        // example, nth 1 for "aa" in "aaa" gives offset 1. A missing occurrence leaves offset at
        // -1 and the substring below fails.
        for (int i = 0; i <= nth; i++) {
            offset = text.indexOf(needle, offset + 1);
        }
        String before = text.substring(0, offset + shift);
        int line = before.split("\n", -1).length - 1;
        return new Position(line, before.length() - before.lastIndexOf('\n') - 1);
    }

    @Override
    public void close() throws Exception {
        server.shutdown().get(10, TimeUnit.SECONDS);
        // The server is shut down first, then the indexer is stopped, each bounded by ten seconds.
        indexer().stopAsync().awaitTerminated(10, TimeUnit.SECONDS);
    }
}
