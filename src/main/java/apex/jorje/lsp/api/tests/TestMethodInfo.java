/*
 * Immutable value sent to the client by test/getTestMethods; its three fields are set once, in the
 * constructor.
 */
package apex.jorje.lsp.api.tests;

import org.eclipse.lsp4j.Location;

/** One test method of the project: {methodName, definingType, location}. */
public class TestMethodInfo {
    private final String methodName;
    private final String definingType;
    private final Location location;

    public TestMethodInfo(String methodName, String definingType, Location location) {
        this.methodName = methodName;
        this.definingType = definingType;
        this.location = location;
    }
}
