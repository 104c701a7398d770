/*
 * Checks the Apex test code lenses, the test method listing, and the debugger's line and exception
 * breakpoint lists. The workspace has two test classes, a plain class, two exception classes and a
 * trigger. Lenses are flattened to sorted "title@line command args" strings. Test methods and
 * breakpoint records are compared through their Gson JSON, either as ordered strings or as sets.
 * Two tests change the shared workspace: one adds a project namespace and restores the project
 * file in a finally block, and the other adds a malformed file that it deletes afterwards.
 */
package apex.jorje.lsp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.lsp.TestWorkspace;
import apex.jorje.lsp.api.debug.ExceptionBreakpointInfo;
import apex.jorje.lsp.api.debug.LineBreakpointInfo;
import apex.jorje.lsp.api.tests.TestMethodInfo;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestsAndBreakpointsTest {
    private static final String CLS = "force-app/main/default/classes/";
    private static final String TRIGGER = "force-app/main/default/triggers/AccTrigger.trigger";
    /**
     * Records are compared through their JSON text, so the checks depend on serialized fields
     * rather than on any equals method.
     */
    private static final Gson GSON = new Gson();
    @TempDir static Path root;
    static TestWorkspace ws;

    @BeforeAll
    static void start() throws Exception {
        // MyTest mixes the lowercase isTest annotation, the testMethod keyword, a TestSetup
        // method, a helper and an inner class, so only some of its methods should count as tests.
        ws = new TestWorkspace(root,
                CLS + "MyTest.cls", "@isTest(SeeAllData=true)\nprivate class MyTest {\n    @IsTest static void one() {\n"
                        + "        Integer i = 1;\n        System.assert(i == 1);\n    }\n    static testMethod void two() {}\n"
                        + "    @TestSetup static void setup() {}\n    static void helper() {}\n    class Inner {\n"
                        + "        void run() {\n            Integer j = 2;\n        }\n    }\n}\n",
                CLS + "OtherTest.cls", "@IsTest\nclass OtherTest {\n    @IsTest static void three() {}\n}\n",
                CLS + "Foo.cls", "public class Foo {\n    public class BadException extends Exception {}\n    Integer x = 5;\n"
                        + "    Integer y;\n    public void bar() {\n        if (x > 1) {\n            x = 2;\n        }\n    }\n}\n",
                CLS + "FooException.cls", "public class FooException extends Exception {}\n",
                CLS + "ZedException.cls", "public class ZedException extends FooException {}\n",
                TRIGGER, "trigger AccTrigger on Account (before insert) {\n    Integer n = 0;\n}\n");
    }

    @AfterAll
    static void stop() throws Exception {
        ws.close();
    }

    private static List<String> lenses(String file) throws Exception {
        // Lens lines are zero-based, so "@1" is the MyTest declaration line just after its
        // annotation.
        return ws.server.getTextDocumentService().codeLens(new CodeLensParams(ws.doc(CLS + file))).get().stream()
                .map(l -> l.getCommand().getTitle() + "@" + l.getRange().getStart().getLine() + " "
                        + l.getCommand().getCommand() + " " + l.getCommand().getArguments())
                .sorted().collect(Collectors.toList());
    }

    private static Set<String> json(Collection<?> items) {
        // A set makes the comparison ignore order and duplicates.
        return items.stream().map(GSON::toJson).collect(Collectors.toSet());
    }

    private static LineBreakpointInfo lines(String file, String typeref, Integer... lines) {
        // The TreeSet keeps the expected line numbers in ascending order.
        return new LineBreakpointInfo(root.resolve(file).toUri(), typeref, new TreeSet<>(List.of(lines)));
    }

    private static TestMethodInfo test(String method, String type, String file, int line) {
        // The expected location is an empty range at the start of the method's line.
        Position at = new Position(line, 0);
        return new TestMethodInfo(method, type, new Location(ws.uri(CLS + file), new Range(at, at)));
    }

    @Test
    void codeLensesRunTheTestClassAndEachTestMethodOnly() throws Exception {
        assertEquals(List.of("Run All Tests@1 sfdx.force.apex.test.class.run.delegate [MyTest]",
                "Run Test@2 sfdx.force.apex.test.method.run.delegate [MyTest.one]",
                "Run Test@6 sfdx.force.apex.test.method.run.delegate [MyTest.two]"), lenses("MyTest.cls"));
        assertEquals(List.of(), lenses("Foo.cls"));
    }

    @Test
    void getTestMethodsListsTheTestMethodsOfEveryFile() throws Exception {
        // Compared as one JSON string, so the order MyTest.one, MyTest.two, OtherTest.three is
        // expected as well.
        assertEquals(GSON.toJson(List.of(test("one", "MyTest", "MyTest.cls", 2), test("two", "MyTest", "MyTest.cls", 6),
                test("three", "OtherTest", "OtherTest.cls", 2))), GSON.toJson(ws.server.getTestService().getTestMethods().get()));
    }

    @Test
    void lineBreakpointsGiveStatementLinesPerTypeAndFile() throws Exception {
        assertEquals(json(List.of(lines(CLS + "MyTest.cls", "MyTest", 4, 5), lines(CLS + "MyTest.cls", "MyTest$Inner", 12),
                lines(CLS + "OtherTest.cls", "OtherTest"), lines(CLS + "Foo.cls", "Foo", 3, 6, 7),
                lines(CLS + "Foo.cls", "Foo$BadException"), lines(CLS + "FooException.cls", "FooException"),
                lines(CLS + "ZedException.cls", "ZedException"), lines(TRIGGER, "__sfdc_trigger/AccTrigger", 2))),
                json(ws.server.getDebuggerService().lineBreakpoints().get()));
    }

    @Test
    void exceptionBreakpointsListProjectAndSystemExceptionsByLabel() throws Exception {
        List<ExceptionBreakpointInfo> result = ws.server.getDebuggerService().exceptionBreakpoints().get();
        List<String> labels = result.stream().map(ExceptionBreakpointInfo::getLabel).collect(Collectors.toList());
        // The whole list, project and system exceptions alike, must already be sorted by label.
        assertEquals(labels.stream().sorted().collect(Collectors.toList()), labels);
        // Labels use dots while typerefs use $ for nesting; ZedException, which extends
        // FooException rather than Exception, is still listed.
        assertEquals(json(List.of(
                new ExceptionBreakpointInfo(root.resolve(CLS + "Foo.cls").toUri(), "Foo$BadException", "Foo.BadException"),
                new ExceptionBreakpointInfo(root.resolve(CLS + "FooException.cls").toUri(), "FooException", "FooException"),
                new ExceptionBreakpointInfo(root.resolve(CLS + "ZedException.cls").toUri(), "ZedException", "ZedException"))),
                json(result.stream().filter(e -> !e.getLabel().startsWith("System.")).collect(Collectors.toList())));
        // System exceptions carry no file URI.
        assertTrue(json(result).containsAll(json(List.of(
                new ExceptionBreakpointInfo(null, "com/salesforce/api/exception/Exception", "System.Exception"),
                new ExceptionBreakpointInfo(null, "com/salesforce/api/exception/DmlException", "System.DmlException")))));
    }

    @Test
    void theProjectNamespaceQualifiesTestTypesAndTyperefs() throws Exception {
        // With namespace ns, test types become ns.OtherTest and typerefs gain an ns/ segment,
        // placed after __sfdc_trigger/ for triggers.
        ws.write("sfdx-project.json", "{\"packageDirectories\":[{\"path\":\"force-app\"}],\"namespace\":\"ns\"}");
        try {
            assertTrue(GSON.toJson(ws.server.getTestService().getTestMethods().get())
                    .contains(GSON.toJson(test("three", "ns.OtherTest", "OtherTest.cls", 2))));
            assertTrue(json(ws.server.getDebuggerService().lineBreakpoints().get()).containsAll(json(List.of(
                    lines(CLS + "Foo.cls", "ns/Foo$BadException"), lines(TRIGGER, "__sfdc_trigger/ns/AccTrigger", 2)))));
        } finally {
            // Writes back a project file without a namespace so that other tests see unqualified
            // names.
            ws.write("sfdx-project.json", "{\"packageDirectories\":[{\"path\":\"force-app\"}]}");
        }
    }

    @Test
    void unreadableAndMalformedFilesAreSkippedAndTheOthersStillAnswer() throws Exception {
        // A directory named like an Apex class cannot be read as a file.
        Files.createDirectories(root.resolve(CLS + "Dir.cls"));
        // The method body and the class are left unclosed, so Broken.cls does not parse cleanly.
        Path broken = ws.write(CLS + "Broken.cls", "@IsTest\nclass Broken {\n    @IsTest static void m() { Integer = ; }\n");
        try {
            // A document that does not exist gives no lenses instead of failing.
            assertEquals(List.of(), lenses("Missing.cls"));
            // The count of 4 is the three methods of MyTest and OtherTest plus m from the
            // malformed Broken.cls.
            assertEquals(4, ws.server.getTestService().getTestMethods().get().size());
            Set<String> lines = json(ws.server.getDebuggerService().lineBreakpoints().get());
            assertTrue(lines.contains(GSON.toJson(lines(CLS + "Foo.cls", "Foo", 3, 6, 7))));
            assertTrue(lines.stream().noneMatch(l -> l.contains("Dir.cls")));
            assertTrue(ws.server.getDebuggerService().exceptionBreakpoints().get().stream()
                    .anyMatch(e -> e.getLabel().equals("FooException")));
        } finally {
            // Removes the malformed file from the shared workspace.
            Files.delete(broken);
        }
    }
}
