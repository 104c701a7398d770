package apex.jorje.lsp.impl.clients;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.FileEvent;

/** Editors spell file URIs in several ways ("file:/a", percent-encoded "file:///"); the index uses Path.toUri(). */
public final class VSCode {
    private VSCode() {}

    public static List<FileEvent> standardizeFileEvents(List<FileEvent> events) {
        // Only the uri is rewritten; each event keeps its change type.
        return events.stream()
                .map(e -> new FileEvent(standardizeUri(e.getUri()), e.getType()))
                .collect(Collectors.toList());
    }

    /** The Path.toUri() form of a file URI; other URIs are kept as sent. */
    public static String standardizeUri(String uri) {
        try {
            URI parsed = URI.create(uri);
            if ("file".equalsIgnoreCase(parsed.getScheme())) {
                return Paths.get(parsed).toUri().toString();
            }
        } catch (RuntimeException e) {
            // not a URI that names a local file: kept as sent
        }
        return uri;
    }
}
