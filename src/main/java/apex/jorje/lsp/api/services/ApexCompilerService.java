package apex.jorje.lsp.api.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;

import java.util.List;

/**
 * Each chain, such as setVisitor(v).addSources(doc).compile(), is one compile: nothing is kept
 * between chains.
 */
public interface ApexCompilerService {
    /**
     * Returns this service so calls chain; the visitor applies only to the compile that ends this
     * chain.
     */
    ApexCompilerService setVisitor(AstVisitor<AdditionalPassScope> visitor);

    /**
     * Documents added in one chain compile together in that one compile.
     */
    ApexCompilerService addSources(Document... documents);

    ApexCompilerService addSourceFiles(List<SourceFile> sourceFiles);

    ApexCompilerService addSourceFiles(SourceFile... sourceFiles);

    /** One code unit per source, in the order they were added. */
    List<CodeUnit> compile();

    /** Compiles without collecting semantic errors. */
    List<CodeUnit> compileByPassValidation();

    ApexCompiler createCompiler();
}
