/*
 * Serves as the Language Server Protocol entry point for Apex. initialize records the workspace
 * root, starts the services of the injected ServiceManager and advertises the supported features.
 * shutdown stops those services and waits up to five seconds, and exit ends the JVM. The text
 * document, workspace, debugger and test services are injected and handed out as they are; the
 * debugger and test services are also published as extra JSON-RPC delegates. The server owns one
 * ServerSetup and acts as its provider; initialize fills in the root path and connect fills in the
 * language client.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApexLanguageServer
    implements LanguageServer, Provider<ServerSetup>, LanguageClientAware {

  private static final Logger logger = LoggerFactory.getLogger(ApexLanguageServer.class);

  private final TextDocumentService textDocumentService;
  private final WorkspaceService workspaceService;
  private final DebuggerService debuggerService;
  private final TestService testService;
  private final Provider<ServiceManager> serviceManagerProvider;
  /**
   * Built here rather than injected, and returned by get(); its root path is set only once
   * initialize has run.
   */
  private final ServerSetup serverSetup;

  @Inject
  public ApexLanguageServer(
      final TextDocumentService textDocumentService,
      final WorkspaceService workspaceService,
      final DebuggerService debuggerService,
      final TestService testService,
      final Provider<ServiceManager> serviceManagerProvider) {
    this.textDocumentService = textDocumentService;
    this.workspaceService = workspaceService;
    this.debuggerService = debuggerService;
    this.testService = testService;
    this.serviceManagerProvider = serviceManagerProvider;
    this.serverSetup = new ServerSetup();
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    final InitializeResult result = new InitializeResult();
    try {
      serverSetup.setRootPath(params.getRootPath());
      final ServiceManager serviceManager = serviceManagerProvider.get();
      // startAsync returns without waiting for the services to be running, so the client gets its
      // result while startup may still be in progress.
      serviceManager.startAsync();

      final ServerCapabilities capabilities = new ServerCapabilities();
      // Full sync means the client sends the whole document text on every change, not incremental
      // edits.
      capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
      capabilities.setDocumentSymbolProvider(true);
      capabilities.setCompletionProvider(
          new CompletionOptions(false, Collections.singletonList(".")));
      capabilities.setDefinitionProvider(true);
      capabilities.setReferencesProvider(true);
      capabilities.setCodeActionProvider(true);
      // Code lenses are sent complete, with no separate resolve request.
      capabilities.setCodeLensProvider(new CodeLensOptions(false));
      capabilities.setRenameProvider(true);
      result.setCapabilities(capabilities);
    } catch (Exception e) {
      logger.error("Error trying to initialize the language server", e);
      // Any failure is logged and the future completes with a null result rather than
      // exceptionally.
      return CompletableFuture.completedFuture(null);
    }
    return CompletableFuture.completedFuture(result);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    logger.info("Shutting down...");
    try {
      final ServiceManager serviceManager = serviceManagerProvider.get();
      serviceManager.stopAsync();
      // awaitStopped throws TimeoutException after 5 seconds; that case is only logged and the
      // shutdown reply is still sent.
      serviceManager.awaitStopped(5, TimeUnit.SECONDS);
    } catch (TimeoutException te) {
      logger.error("Failed to stop some services within time limit, proceeding to shutdown anyway", te);
    }

    return CompletableFuture.completedFuture(new Object());
  }

  @Override
  public void exit() {
    logger.info("Exiting...");
    // Ends the process with status 0 whether or not shutdown was called first.
    System.exit(0);
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    return textDocumentService;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return workspaceService;
  }

  @Override
  public void connect(LanguageClient languageClient) {
    serverSetup.setLanguageClient(languageClient);
  }

  @JsonDelegate
  public DebuggerService getDebuggerService() {
    return debuggerService;
  }

  @JsonDelegate
  public TestService getTestService() {
    return testService;
  }

  @Override
  public ServerSetup get() {
    return serverSetup;
  }
}
