/*
 * Locates the workspace's Apex sources from the sfdx-project.json file at the workspace root.
 * constructSfdxProject parses the package directories and the namespace. getSfdxFiles walks those
 * directories for .cls and .trigger files and groups them under the project's single namespace.
 * The class also names the .sfdx/tools/sobjects folders of standard and custom SObject classes,
 * lists their .cls files under the empty namespace, and tells whether a known name points into
 * them. The root is read from ServerSetup on every call, made absolute and normalized.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The workspace's sfdx project and its Apex files, read from the root path of initialize. */
public class SfdxProjects {
    private static final Logger logger = LoggerFactory.getLogger(SfdxProjects.class);

    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public SfdxProjects(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    private Path root() {
        // Normalizing removes . and .. parts, so the startsWith checks in isSObject compare clean
        // paths.
        return Paths.get(serverSetupProvider.get().getRootPath()).toAbsolutePath().normalize();
    }

    /** Reads {@code <root>/sfdx-project.json}: {@code packageDirectories[].path} and {@code namespace}. */
    public Optional<SfdxProject> constructSfdxProject() {
        Path file = root().resolve("sfdx-project.json");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // A parse error, a root that is not an object, or a package directory without a string
            // path throws a RuntimeException. The catch below turns that into an empty result for
            // the whole project.
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            List<Path> directories = new ArrayList<>();
            if (json.has("packageDirectories")) {
                for (JsonElement directory : json.getAsJsonArray("packageDirectories")) {
                    // A relative path resolves against the root, so force-app becomes
                    // <root>/force-app. An absolute path replaces the root.
                    directories.add(root().resolve(directory.getAsJsonObject().get("path").getAsString()).normalize());
                }
            }
            JsonElement namespace = json.get("namespace");
            // A namespace that is missing or JSON null becomes the empty string.
            return Optional.of(new SfdxProject(directories,
                    namespace == null || namespace.isJsonNull() ? "" : namespace.getAsString()));
        } catch (IOException | RuntimeException e) {
            logger.error("Unable to read {}", file, e);
            return Optional.empty();
        }
    }

    /** Namespace -> every .cls and .trigger file under the package directories; empty without a project. */
    public Map<String, Set<URI>> getSfdxFiles() {
        return constructSfdxProject().map(this::getSfdxFiles).orElseGet(HashMap::new);
    }

    public Map<String, Set<URI>> getSfdxFiles(SfdxProject project) {
        // Using a set means a file found through overlapping package directories is listed once.
        Set<URI> uris = new HashSet<>();
        project.getPackageDirectories().forEach(directory -> uris.addAll(find(directory, ".cls", ".trigger")));
        Map<String, Set<URI>> files = new HashMap<>();
        // All files go under the one namespace key, even when that key is the empty string.
        files.put(project.getNamespace(), uris);
        return files;
    }

    public Path getStandardObjectsDir() {
        return root().resolve(Paths.get(".sfdx", "tools", "sobjects", "standardObjects"));
    }

    public Path getCustomObjectsDir() {
        return root().resolve(Paths.get(".sfdx", "tools", "sobjects", "customObjects"));
    }

    /** "" -> the SObject faux classes (.cls) in the folder. */
    public Map<String, Set<URI>> getSObjects(Path directory) {
        Map<String, Set<URI>> files = new HashMap<>();
        files.put("", find(directory, ".cls"));
        return files;
    }

    public boolean isSObject(String knownName) {
        try {
            // Known names are URI strings. Malformed strings and schemes other than file count as
            // not an SObject.
            URI uri = URI.create(knownName);
            if (!"file".equals(uri.getScheme())) {
                return false;
            }
            Path path = Paths.get(uri);
            // Path.startsWith compares whole path elements, so a sibling folder named
            // standardObjectsX does not match.
            return path.startsWith(getStandardObjectsDir()) || path.startsWith(getCustomObjectsDir());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Set<URI> find(Path directory, String... extensions) {
        Set<URI> uris = new HashSet<>();
        // A missing folder yields an empty set without logging.
        if (!Files.isDirectory(directory)) {
            return uris;
        }
        // Files.walk recurses into subfolders. A failure partway through is logged, and the files
        // gathered so far are still returned.
        try (Stream<Path> files = Files.walk(directory)) {
            files.filter(Files::isRegularFile)
                    .filter(f -> Stream.of(extensions).anyMatch(f.toString()::endsWith))
                    .forEach(f -> uris.add(f.toUri()));
        } catch (IOException | UncheckedIOException e) {
            logger.error("Unable to list the files of {}", directory, e);
        }
        return uris;
    }
}
