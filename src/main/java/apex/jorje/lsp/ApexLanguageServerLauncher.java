/*
 * Entry point: builds the Guice injector from ApexLanguageServerModule, takes the language server
 * from it and serves LSP messages over stdin and stdout.
 */
package apex.jorje.lsp;

import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.inject.Guice;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/** Starts the server on stdin/stdout. */
public final class ApexLanguageServerLauncher {
    private ApexLanguageServerLauncher() {}

    public static void main(String[] args) {
        ApexLanguageServer server =
                Guice.createInjector(new ApexLanguageServerModule()).getInstance(ApexLanguageServer.class);
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, System.out);
        // The server gets the client proxy before listening starts, so it can already reach the
        // client when the first requests arrive.
        server.connect(launcher.getRemoteProxy());
        launcher.startListening();
    }
}
