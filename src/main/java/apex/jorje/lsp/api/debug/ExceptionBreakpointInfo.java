package apex.jorje.lsp.api.debug;

import java.net.URI;

public class ExceptionBreakpointInfo {
    /**
     * Stored as text so it goes to the client as the URI string; null for standard library
     * exceptions.
     */
    private final String uri;
    private final String typeref;
    private final String label;

    /** The uri is null for exceptions of the standard library. */
    public ExceptionBreakpointInfo(URI uri, String typeref, String label) {
        this.uri = uri == null ? null : uri.toString();
        this.typeref = typeref;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
