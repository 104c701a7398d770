/*
 * Line breakpoint data for one type, as returned by debugger/lineBreakpoints.
 */
package apex.jorje.lsp.api.debug;

import java.net.URI;
import java.util.Set;

public class LineBreakpointInfo {
    private final String uri;
    private final String typeref;
    private final Set<Integer> lines;

    public LineBreakpointInfo(URI uri, String typeref, Set<Integer> lines) {
        // Unlike ExceptionBreakpointInfo, a null uri is not allowed here.
        this.uri = uri.toString();
        this.typeref = typeref;
        this.lines = lines;
    }
}
