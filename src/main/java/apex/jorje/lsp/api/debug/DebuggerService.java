package apex.jorje.lsp.api.debug;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/** Breakpoint information for the Apex debugger, served as debugger/lineBreakpoints and debugger/exceptionBreakpoints. */
@JsonSegment("debugger")
public interface DebuggerService {
    /**
     * Request names join the segment and the method name, such as debugger/lineBreakpoints.
     */
    @JsonRequest
    CompletableFuture<List<LineBreakpointInfo>> lineBreakpoints();

    @JsonRequest
    CompletableFuture<List<ExceptionBreakpointInfo>> exceptionBreakpoints();
}
