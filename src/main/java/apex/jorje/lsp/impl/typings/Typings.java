/*
 * Generates TypeScript declaration files for the static methods of compiled Apex types.
 * generateTypeDefinitions reads each file from disk and compiles all of them in one batch without
 * validation. It then writes one <ApexName>.d.ts for each compiled unit's type into the
 * .sfdx/typings/lwc/apex folder under the workspace root. removeTypeDefinitionFiles clears that
 * folder. The root path is read from ServerSetup on each call.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** TypeScript declarations of the static Apex methods that Lightning web components import. */
public class Typings {
    private static final Logger logger = LoggerFactory.getLogger(Typings.class);

    private final Provider<ServerSetup> serverSetupProvider;
    private final ApexCompilerService compilerService;

    @Inject
    public Typings(Provider<ServerSetup> serverSetupProvider, ApexCompilerService compilerService) {
        this.serverSetupProvider = serverSetupProvider;
        this.compilerService = compilerService;
    }

    private Path typingsDir() {
        // Resolved again on each call, so the path follows the current root path in ServerSetup.
        return Paths.get(serverSetupProvider.get().getRootPath(), ".sfdx", "typings", "lwc", "apex");
    }

    /** Writes {@code <Type>.d.ts} for each top-level type of the files (namespace -> URIs) that has static methods. */
    public void generateTypeDefinitions(Map<String, Set<URI>> uris) {
        List<SourceFile> sources = new ArrayList<>();
        // A file that cannot be read is logged and left out, and the other files still compile.
        uris.forEach((namespace, files) -> files.forEach(uri -> {
            try {
                sources.add(SourceFile.builder()
                        .setNamespace(Namespaces.create(namespace))
                        .setBody(new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8))
                        .setKnownName(uri.toString())
                        .build());
            } catch (IOException e) {
                logger.error("Unable to read {}", uri, e);
            }
        }));
        // When the map is empty or no file could be read, no compile is started.
        if (sources.isEmpty()) {
            return;
        }
        // addSourceFiles on the service starts a new request on each call, so earlier generations
        // leave nothing behind in it.
        for (CodeUnit codeUnit : compilerService.addSourceFiles(sources).compileByPassValidation()) {
            TypeInfo type = codeUnit.getType();
            if (type != null) {
                // A unit with no type writes no file.
                writeTypeDefinition(type);
            }
        }
    }

    private void writeTypeDefinition(TypeInfo type) {
        // One module per method name: an import names a method, not an overload.
        Map<String, MethodInfo> methods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        type.methods().all().stream()
                .filter(m -> !m.isConstructor() && m.getModifiers().has(ModifierTypeInfos.STATIC))
                .forEach(m -> methods.putIfAbsent(m.getName(), m));
        if (methods.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (MethodInfo method : methods.values()) {
            // Parameter types are not mapped; every parameter becomes any. Example: static
            // foo(String a, Integer b) in class Acme gives declare module
            // "@salesforce/apex/Acme.foo" { export default function foo(param: {a: any, b: any}):
            // Promise<any>; }.
            String params = method.getParameters().stream()
                    .map(p -> p.getName() + ": any")
                    .collect(Collectors.joining(", "));
            text.append("declare module \"@salesforce/apex/").append(type.getApexName()).append('.')
                    .append(method.getName()).append("\" {\n  export default function ").append(method.getName())
                    .append(params.isEmpty() ? "()" : "(param: {" + params + "})").append(": Promise<any>;\n}\n");
        }
        try {
            // Created before each write so the first write succeeds in a workspace that has no
            // typings folder yet.
            Files.createDirectories(typingsDir());
            // Replaces any existing file of the same name. Files.writeString writes UTF-8.
            Files.writeString(typingsDir().resolve(type.getApexName() + ".d.ts"), text);
        } catch (IOException e) {
            logger.error("Unable to write the typings of {}", type.getApexName(), e);
        }
    }

    /** Deletes the files of {@code <root>/.sfdx/typings/lwc/apex}. */
    public void removeTypeDefinitionFiles() {
        Path dir = typingsDir();
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files directly inside the folder are deleted; subfolders and the folder
            // itself stay.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // UncheckedIOException covers errors raised from the stream's iterator. Any failure
            // stops deleting the files that remain.
            logger.error("Unable to delete the typings in {}", dir, e);
        }
    }
}
