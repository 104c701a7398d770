/*
 * JSON-RPC service that answers the test/getTestMethods request asynchronously with the project's
 * test methods.
 */
package apex.jorje.lsp.api.tests;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

@JsonSegment("test")
public interface TestService {
    @JsonRequest
    CompletableFuture<List<TestMethodInfo>> getTestMethods();
}
