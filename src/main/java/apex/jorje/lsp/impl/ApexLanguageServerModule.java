/*
 * Guice wiring for the server. configure maps each service interface to its implementation;
 * unscoped bindings give each injection a new instance, while Singleton bindings share one
 * instance across the graph. ApexDocumentStore is a single singleton reached through three keys,
 * so the documents that the lifecycle handler tracks are the ones retrieve returns. serviceManager
 * groups the prelude service with a second service whose only job is to flush the index when the
 * manager stops.
 */
package apex.jorje.lsp.impl;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.error.ErrorHandler;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.codeLens.ApexTestRunCodeLensesProvider;
import apex.jorje.lsp.impl.debug.ApexDebuggerService;
import apex.jorje.lsp.impl.error.ClientErrorHandler;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.StandardConverterFactory;
import apex.jorje.lsp.impl.references.IndexReferenceLocationProvider;
import apex.jorje.lsp.impl.references.TrackedUsageReferenceStrategy;
import apex.jorje.lsp.impl.rename.StandardRenameProvider;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.lsp.impl.services.ApexTextDocumentService;
import apex.jorje.lsp.impl.services.ApexWorkspaceService;
import apex.jorje.lsp.impl.services.StandardApexCompilerService;
import apex.jorje.lsp.impl.symbols.IndexCachingSymbolProvider;
import apex.jorje.lsp.impl.tests.ApexTestService;
import apex.jorje.lsp.impl.visitors.StandardVisitorFactory;
import apex.jorje.lsp.impl.workspace.ApexDocumentStore;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NullProgressMonitor;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/** Binds each interface to its one implementation. */
public class ApexLanguageServerModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(TextDocumentService.class).to(ApexTextDocumentService.class);
        bind(WorkspaceService.class).to(ApexWorkspaceService.class);
        bind(DebuggerService.class).to(ApexDebuggerService.class);
        bind(TestService.class).to(ApexTestService.class);
        bind(CodeLensProvider.class).to(ApexTestRunCodeLensesProvider.class);
        bind(ReferenceStrategy.class).to(TrackedUsageReferenceStrategy.class);
        bind(RenameProvider.class).to(StandardRenameProvider.class);
        bind(ReferenceLocationProvider.class).to(IndexReferenceLocationProvider.class);
        bind(VisitorFactory.class).to(StandardVisitorFactory.class);
        bind(ConverterFactory.class).to(StandardConverterFactory.class);
        // Shared so that invalidate and invalidateAll reach the one cache that lookups read;
        // separate instances per injection would each keep their own cache.
        bind(CachingSymbolProvider.class).to(IndexCachingSymbolProvider.class).in(Singleton.class);
        bind(ApexCompilerService.class).to(StandardApexCompilerService.class).in(Singleton.class);
        // The singleton scope is placed on the concrete class, and the two interface bindings that
        // follow link to it, so both resolve to this one store.
        bind(ApexDocumentStore.class).in(Singleton.class);
        bind(ApexDocumentService.class).to(ApexDocumentStore.class);
        bind(DocumentLifecycleHandler.class).to(ApexDocumentStore.class);
        bind(ErrorHandler.class).to(ClientErrorHandler.class);
        // The server is a singleton and the one provider of the ServerSetup that initialize fills in.
        bind(ServerSetup.class).toProvider(ApexLanguageServer.class);
        // A single index, which the shutdown service reaches through a Provider.
        bind(ApexIndex.class).in(Singleton.class);
        bind(WorkspaceChangeListener.class).to(ApexIndexer.class);
    }

    /**
     * The prelude starts the indexer itself once it has scanned the built-in types. Nd writes its
     * cache to apex.db only when a quarter of it is dirty, so the second service writes the rest on stop.
     */
    @Provides
    @Singleton
    ServiceManager serviceManager(ApexPreludeManagedService prelude, Provider<ApexIndex> apexIndex) {
        // Guava's ServiceManager starts and stops its services concurrently, so the list order
        // sets no start or stop order between the prelude and the flush service.
        return new ServiceManager(ImmutableList.of(prelude, new AbstractIdleService() {
            @Override
            protected void startUp() {}

            @Override
            protected void shutDown() {
                // The index is resolved through the Provider only at stop time, not when the
                // manager is built.
                Nd nd = apexIndex.get().getNd();
                // Acquiring the write lock and releasing it at once, with flush set to true and 0
                // read locks to re-establish, makes Nd write out its remaining dirty cache;
                // nothing changes while the lock is held.
                nd.acquireWriteLock(new NullProgressMonitor());
                nd.releaseWriteLock(0, true);
            }
        }));
    }
}
