/*
 * Exercises the server's find-references request over a four-file Apex workspace that is built
 * once in a temporary directory and shared by every test. Each test turns the server's answer into
 * sorted "File line:char-line:char" strings with refs and show. It builds the expected list the
 * same way from named occurrences with at. Two lists therefore match only when the files and
 * ranges agree, in any order. References are requested with the declaration included.
 */
package apex.jorje.lsp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import apex.jorje.lsp.TestWorkspace;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferencesTest {
    private static final String DIR = "force-app/main/default/classes/";
    /**
     * Static, so the one directory created before all tests holds the workspace that every test
     * queries.
     */
    @TempDir static Path root;
    static TestWorkspace ws;

    @BeforeAll
    static void start() throws Exception {
        // The fixture gives a type hierarchy (Measurable, Shape, Square) and a client that uses
        // Shape through a declaration, a cast, generics, a constructor call, a field, a property,
        // a static method, an instance method and a local that is reassigned once.
        ws = new TestWorkspace(root,
                DIR + "Measurable.cls", "public interface Measurable { Integer area(); }\n",
                DIR + "Shape.cls", "public virtual class Shape implements Measurable {\n"
                        + "    public Integer size;\n"
                        + "    public String label { get; set; }\n"
                        + "    public static Shape make() { return new Shape(); }\n"
                        + "    public virtual Integer area() { return size; }\n"
                        + "}\n",
                DIR + "Square.cls", "public class Square extends Shape {\n"
                        + "    public override Integer area() { return size * size; }\n"
                        + "}\n",
                DIR + "Client.cls", "public class Client {\n"
                        + "    public void run() {\n"
                        + "        Shape s = new Shape();\n"
                        + "        Object o = s;\n"
                        + "        Shape t = (Shape) o;\n"
                        + "        List<Shape> all = new List<Shape>();\n"
                        + "        Integer count = s.size + t.area();\n"
                        + "        s.label = 'x';\n"
                        + "        Shape m = Shape.make();\n"
                        + "        count = count + 1;\n"
                        + "    }\n"
                        + "}\n");
    }

    @AfterAll
    static void stop() throws Exception {
        ws.close();
    }

    private static List<String> refs(String file, String needle, int nth) throws Exception {
        // ReferenceContext(true) asks for the declaration too, which is why each expected list
        // includes the declaring occurrence.
        ReferenceParams params = new ReferenceParams(ws.doc(DIR + file), ws.position(DIR + file, needle, nth, 0),
                new ReferenceContext(true));
        return ws.server.getTextDocumentService().references(params).get().stream()
                .map(ReferencesTest::show).sorted().collect(Collectors.toList());
    }

    private static String show(Location l) {
        Position s = l.getRange().getStart();
        Position e = l.getRange().getEnd();
        // Keeping only the last URI segment makes results comparable with the bare file names that
        // at writes.
        String file = l.getUri().substring(l.getUri().lastIndexOf('/') + 1);
        return file + " " + s.getLine() + ":" + s.getCharacter() + "-" + e.getLine() + ":" + e.getCharacter();
    }

    /** The ranges of the named occurrences: file, name, nth, file, name, nth ... */
    private static List<String> at(Object... spec) throws Exception {
        // Each triple in spec yields one entry: a six-item spec gives two, with i = 0 and i = 3
        // writing slots 0 and 1.
        String[] out = new String[spec.length / 3];
        for (int i = 0; i < spec.length; i += 3) {
            String name = (String) spec[i + 1];
            Position p = ws.position(DIR + spec[i], name, (Integer) spec[i + 2], 0);
            out[i / 3] = spec[i] + " " + p.getLine() + ":" + p.getCharacter() + "-" + p.getLine() + ":"
                    + (p.getCharacter() + name.length());
        }
        return Arrays.stream(out).sorted().collect(Collectors.toList());
    }

    @Test
    void fieldAndPropertyReferencesSpanFiles() throws Exception {
        // Occurrences 0 and 1 in Shape.cls are the declaration and the return, both Square.cls
        // occurrences sit in size * size, and Client.cls has s.size; asking from a use or from the
        // declaration must give the same five.
        List<String> size = at("Shape.cls", "size", 0, "Shape.cls", "size", 1,
                "Square.cls", "size", 0, "Square.cls", "size", 1, "Client.cls", "size", 0);
        assertEquals(size, refs("Client.cls", "size", 0));
        assertEquals(size, refs("Shape.cls", "size", 0));
        assertEquals(at("Shape.cls", "label", 0, "Client.cls", "label", 0), refs("Client.cls", "label", 0));
    }

    @Test
    void typeReferencesAndConstructorReferences() throws Exception {
        // Client.cls occurrence 1, the Shape in new Shape(), is left out: a constructor call
        // counts as a reference to the constructor, not to the type.
        List<String> type = at("Shape.cls", "Shape", 0, "Shape.cls", "Shape", 1, "Square.cls", "Shape", 0,
                "Client.cls", "Shape", 0, "Client.cls", "Shape", 2, "Client.cls", "Shape", 3,
                "Client.cls", "Shape", 4, "Client.cls", "Shape", 5, "Client.cls", "Shape", 6, "Client.cls", "Shape", 7);
        assertEquals(type, refs("Square.cls", "Shape", 0));
        assertEquals(type, refs("Client.cls", "Shape", 4));
        // From that constructor call, the answer is only the new Shape() in Shape.make and the
        // call itself.
        assertEquals(at("Shape.cls", "Shape", 2, "Client.cls", "Shape", 1), refs("Client.cls", "Shape", 1));
    }

    @Test
    void staticMethodAndInstanceMethodWithItsOverrides() throws Exception {
        assertEquals(at("Shape.cls", "make", 0, "Client.cls", "make", 0), refs("Client.cls", "make", 0));
        // Measurable's abstract area, Shape's implementation, Square's override and the call
        // through t form one group, reached both from the call and from the override.
        List<String> area = at("Measurable.cls", "area", 0, "Shape.cls", "area", 0, "Square.cls", "area", 0, "Client.cls", "area", 0);
        assertEquals(area, refs("Client.cls", "area", 0));
        assertEquals(area, refs("Square.cls", "area", 0));
    }

    @Test
    void localReferencesStayInTheirFileAndNothingGivesEmpty() throws Exception {
        // Occurrences 0 to 2 are the declaration and both sides of count = count + 1; nothing
        // outside Client.cls is expected.
        assertEquals(at("Client.cls", "count", 0, "Client.cls", "count", 1, "Client.cls", "count", 2),
                refs("Client.cls", "count", 1));
        // The position lands on indentation, where there is no symbol, so the answer is an empty
        // list rather than an error.
        assertEquals(List.of(), refs("Client.cls", "    public void", 0));
    }
}
