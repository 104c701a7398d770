/*
 * Builds and runs Apex compiles through a fluent chain. Each chain-building call on the service
 * starts a fresh Request, which collects sources and an optional visitor. Its compile or
 * compileByPassValidation then runs them through a new ApexCompiler. Each compiler takes a symbol
 * provider from the Guice provider when it is created, so lookups of types outside the batch go
 * through that provider. Documents become SourceFiles carrying the namespace that the document
 * service reports for their URI.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no state: each chain starts a new request holding its visitor and sources, so the indexer
 * thread and the request threads can share this one instance.
 */
public class StandardApexCompilerService implements ApexCompilerService {
    /**
     * Fetched on each createCompiler call rather than held, so each compiler takes whatever
     * instance the binding supplies at that moment.
     */
    private final Provider<CachingSymbolProvider> symbolProvider;
    private final ApexDocumentService documentService;

    @Inject
    public StandardApexCompilerService(Provider<CachingSymbolProvider> symbolProvider, ApexDocumentService documentService) {
        this.symbolProvider = symbolProvider;
        this.documentService = documentService;
    }

    @Override
    public ApexCompilerService setVisitor(AstVisitor<AdditionalPassScope> visitor) {
        // A chain call on the service never changes the service. Callers must keep the returned
        // Request and continue the chain on it, or the call has no effect.
        return new Request().setVisitor(visitor);
    }

    @Override
    public ApexCompilerService addSources(Document... documents) {
        return new Request().addSources(documents);
    }

    @Override
    public ApexCompilerService addSourceFiles(List<SourceFile> sourceFiles) {
        return new Request().addSourceFiles(sourceFiles);
    }

    @Override
    public ApexCompilerService addSourceFiles(SourceFile... sourceFiles) {
        return new Request().addSourceFiles(sourceFiles);
    }

    @Override
    public List<CodeUnit> compile() {
        // Compiles an empty Request: no sources and a null visitor.
        return new Request().compile();
    }

    @Override
    public List<CodeUnit> compileByPassValidation() {
        return new Request().compileByPassValidation();
    }

    @Override
    public ApexCompiler createCompiler() {
        return new ApexCompiler(symbolProvider.get());
    }

    /** One compile: the visitor and sources of one chain. */
    private final class Request implements ApexCompilerService {
        private final List<SourceFile> sources = new ArrayList<>();
        /**
         * Stays null unless setVisitor is called, and compile passes it through as is.
         */
        private AstVisitor<AdditionalPassScope> visitor;

        @Override
        public ApexCompilerService setVisitor(AstVisitor<AdditionalPassScope> visitor) {
            this.visitor = visitor;
            return this;
        }

        @Override
        public ApexCompilerService addSources(Document... documents) {
            for (Document doc : documents) {
                // The known name is the URI string, so a compiled unit can be traced back to its
                // document. The namespace is looked up for each document, so one request can mix
                // namespaces.
                sources.add(SourceFile.builder()
                        .setNamespace(Namespaces.create(documentService.retrieveNamespace(doc.getUri())))
                        .setBody(doc.getSource())
                        .setKnownName(doc.getUri().toString())
                        .build());
            }
            return this;
        }

        @Override
        public ApexCompilerService addSourceFiles(List<SourceFile> sourceFiles) {
            sources.addAll(sourceFiles);
            return this;
        }

        @Override
        public ApexCompilerService addSourceFiles(SourceFile... sourceFiles) {
            return addSourceFiles(Arrays.asList(sourceFiles));
        }

        @Override
        public List<CodeUnit> compile() {
            // The third argument is true here and false in compileByPassValidation; that is the
            // only difference between the two.
            return createCompiler().compile(sources, visitor, true);
        }

        @Override
        public List<CodeUnit> compileByPassValidation() {
            return createCompiler().compile(sources, visitor, false);
        }

        @Override
        public ApexCompiler createCompiler() {
            // Delegates to the outer service, so each compile gets a new compiler with a symbol
            // provider fetched at that point.
            return StandardApexCompilerService.this.createCompiler();
        }
    }
}
