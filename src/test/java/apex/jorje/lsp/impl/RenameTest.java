/*
 * Drives the server's rename request over a small Apex workspace and checks both the edits it
 * returns and the messages it shows the client. A proxy client, set up once, records every
 * showMessage text. rename clears that record before each request, so assertRefused can demand
 * exactly one message for a refused rename. changes flattens a WorkspaceEdit into sorted strings:
 * text edits become "File line:start-end newText" and file renames become "Old -> New". at builds
 * the expected text edits in the same form from named occurrences.
 */
package apex.jorje.lsp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.lsp.TestWorkspace;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenameTest {
    private static final String DIR = "force-app/main/default/classes/";
    @TempDir static Path root;
    static TestWorkspace ws;
    /**
     * Shared by all tests and filled from the proxy's showMessage calls; it only reflects the
     * latest rename, because rename clears it.
     */
    static final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Animal gives a base with an overridable method, instance and static fields, nested
        // types, and methods whose parameter lists matter for conflicts. Dog uses these bare,
        // qualified and next to a local named paws. Cat and Kitten are used once Cat.cls is
        // deleted.
        ws = new TestWorkspace(root,
                DIR + "Animal.cls", "public virtual class Animal {\n"
                        + "    public Integer legs;\n"
                        + "    public static Integer count;\n"
                        + "    public virtual String speak() { return 'x'; }\n"
                        + "    public void walk(Integer steps) { }\n"
                        + "    public void run(String s) { }\n"
                        + "    public class Part { }\n"
                        + "    public class SickException extends Exception { }\n"
                        + "}\n",
                DIR + "Dog.cls", "public class Dog extends Animal {\n"
                        + "    public Integer tail;\n"
                        + "    public override String speak() { return 'woof'; }\n"
                        + "    public void jump(Integer h) { }\n"
                        + "    public void play() {\n"
                        + "        Animal a = new Animal();\n"
                        + "        Integer paws = legs + a.legs + count;\n"
                        + "        String w = a.speak();\n"
                        + "        paws = paws + 1;\n"
                        + "    }\n"
                        + "    public Integer feet() { return legs; }\n"
                        + "    public void query() { Database.query(''); }\n"
                        + "    public void fail() { Animal.Part p = new Animal.Part(); throw new Animal.SickException('ill'); }\n"
                        + "}\n",
                DIR + "Cat.cls", "public class Cat {\n"
                        + "    public Integer whiskers;\n"
                        + "    public static Integer meow() { return 1; }\n"
                        + "}\n",
                DIR + "Kitten.cls", "public class Kitten {\n"
                        + "    public void play() { Cat k = new Cat(); Integer w = k.whiskers + Cat.meow(); }\n"
                        + "}\n");
        // A dynamic proxy stands in for the whole LanguageClient interface; every call returns
        // null and only showMessage leaves a trace.
        ws.server.connect((LanguageClient) Proxy.newProxyInstance(LanguageClient.class.getClassLoader(),
                new Class<?>[] {LanguageClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showMessage")) {
                        messages.add(((MessageParams) args[0]).getMessage());
                    }
                    return null;
                }));
    }

    @AfterAll
    static void stop() throws Exception {
        ws.close();
    }

    private static WorkspaceEdit rename(String file, String needle, int nth, String newName) throws Exception {
        // Clearing first keeps messages from an earlier rename out of this call's assertions.
        messages.clear();
        return ws.server.getTextDocumentService().rename(new RenameParams(ws.doc(DIR + file),
                ws.position(DIR + file, needle, nth, 0), newName)).get();
    }

    /** Each change as "File.cls line:char newText" or "Old.cls -> New.cls", sorted. */
    private static List<String> changes(WorkspaceEdit edit) {
        List<String> out = new ArrayList<>();
        for (Either<TextDocumentEdit, ResourceOperation> change : edit.getDocumentChanges()) {
            if (change.isLeft()) {
                String uri = change.getLeft().getTextDocument().getUri();
                // Only the start line is printed, so each edit is taken to lie on one line and its
                // end is given as a column alone.
                change.getLeft().getEdits().forEach(e -> out.add(name(uri) + " " + e.getRange().getStart().getLine()
                        + ":" + e.getRange().getStart().getCharacter() + "-" + e.getRange().getEnd().getCharacter()
                        + " " + e.getNewText()));
            } else {
                // Non-text changes are read as file renames, the only resource operation these
                // tests expect.
                RenameFile rf = (RenameFile) change.getRight();
                out.add(name(rf.getOldUri()) + " -> " + name(rf.getNewUri()));
            }
        }
        // Sorting with a null comparator uses natural String order, so comparisons ignore the
        // order in which the server emits changes.
        out.sort(null);
        return out;
    }

    private static String name(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** "File.cls line:start-end newText" for the nth occurrence of name. */
    private static String at(String file, String name, int nth, String newText) throws Exception {
        Position p = ws.position(DIR + file, name, nth, 0);
        return file + " " + p.getLine() + ":" + p.getCharacter() + "-" + (p.getCharacter() + name.length())
                + " " + newText;
    }

    private static List<String> sorted(String... items) {
        List<String> out = new ArrayList<>(List.of(items));
        out.sort(null);
        return out;
    }

    private static void assertRefused(WorkspaceEdit edit, String message) {
        // A refused rename may come back with a null or an empty change list; both count as no
        // edits.
        assertTrue(edit.getDocumentChanges() == null || edit.getDocumentChanges().isEmpty());
        assertEquals(List.of(message), messages);
    }

    @Test
    void typeRenamedAcrossFilesWithItsFiles() throws Exception {
        // Dog.cls holds six uses of Animal: the extends clause, the local's type, the constructor
        // call and the three qualified nested names in fail. The class file and its -meta.xml
        // companion are renamed as files too.
        assertEquals(sorted(at("Animal.cls", "Animal", 0, "Beast"), at("Dog.cls", "Animal", 0, "Beast"),
                at("Dog.cls", "Animal", 1, "Beast"), at("Dog.cls", "Animal", 2, "Beast"),
                at("Dog.cls", "Animal", 3, "Beast"), at("Dog.cls", "Animal", 4, "Beast"),
                at("Dog.cls", "Animal", 5, "Beast"),
                "Animal.cls -> Beast.cls", "Animal.cls-meta.xml -> Beast.cls-meta.xml"),
                changes(rename("Dog.cls", "Animal", 0, "Beast")));
        // Renaming a nested class edits its declaration and its use but renames no file.
        assertEquals(sorted(at("Animal.cls", "SickException", 0, "IllException"),
                at("Dog.cls", "SickException", 0, "IllException")),
                changes(rename("Dog.cls", "SickException", 0, "IllException")));
        assertTrue(messages.isEmpty());
    }

    @Test
    void methodAndFieldRenamedAcrossFiles() throws Exception {
        // Occurrence 1 in Dog.cls is the call a.speak(); renaming from it reaches the base method
        // and its override.
        assertEquals(sorted(at("Animal.cls", "speak", 0, "talk"), at("Dog.cls", "speak", 0, "talk"),
                at("Dog.cls", "speak", 1, "talk")), changes(rename("Dog.cls", "speak", 1, "talk")));
        // Animal already has run, but with a String parameter, so renaming jump(Integer) to run
        // goes through; compare the refused jump to walk below, where Animal's walk takes an
        // Integer.
        assertEquals(sorted(at("Dog.cls", "jump", 0, "run")), changes(rename("Dog.cls", "jump", 0, "run")));
        assertEquals(sorted(at("Animal.cls", "legs", 0, "limbs"), at("Dog.cls", "legs", 0, "limbs"),
                at("Dog.cls", "legs", 1, "limbs"), at("Dog.cls", "legs", 2, "limbs")),
                changes(rename("Animal.cls", "legs", 0, "limbs")));
    }

    @Test
    void localRenamedInItsMethod() throws Exception {
        // Occurrences 0 to 2 are the declaration and both sides of paws = paws + 1; the edit stays
        // inside play.
        assertEquals(sorted(at("Dog.cls", "paws", 0, "n"), at("Dog.cls", "paws", 1, "n"), at("Dog.cls", "paws", 2, "n")),
                changes(rename("Dog.cls", "paws", 2, "n")));
    }

    @Test
    void fieldTakenByALocalAtAUseIsQualified() throws Exception {
        // In play, a local already called paws would capture the bare legs, so that use becomes
        // this.paws. a.legs is already qualified and feet has no such local, so both get the plain
        // name.
        assertEquals(sorted(at("Animal.cls", "legs", 0, "paws"), at("Dog.cls", "legs", 0, "this.paws"),
                at("Dog.cls", "legs", 1, "paws"), at("Dog.cls", "legs", 2, "paws")),
                changes(rename("Animal.cls", "legs", 0, "paws")));
        // The static count gets its declaring type as qualifier instead of this.
        assertEquals(sorted(at("Animal.cls", "count", 0, "paws"), at("Dog.cls", "count", 0, "Animal.paws")),
                changes(rename("Dog.cls", "count", 0, "paws")));
    }

    @Test
    void aFileThatCannotBeReadDoesNotStopTheRename() throws Exception {
        // Deleting Cat.cls from the shared workspace leaves the index knowing Cat while the file
        // itself cannot be read.
        Files.delete(root.resolve(DIR + "Cat.cls"));
        assertEquals(sorted("Cat.cls 0:13-16 Tiger", at("Kitten.cls", "Cat", 0, "Tiger"), at("Kitten.cls", "Cat", 1, "Tiger"),
                at("Kitten.cls", "Cat", 2, "Tiger")), changes(rename("Kitten.cls", "Cat", 0, "Tiger")));
        // For members of the unreadable file, only the uses in Kitten.cls are edited.
        assertEquals(sorted(at("Kitten.cls", "whiskers", 0, "fur")), changes(rename("Kitten.cls", "whiskers", 0, "fur")));
        assertEquals(sorted(at("Kitten.cls", "meow", 0, "purr")), changes(rename("Kitten.cls", "meow", 0, "purr")));
    }

    @Test
    void refusalsReachTheClient() throws Exception {
        String cannot = "Cannot rename a symbol that is not defined in your Apex source";
        // Database is a system type, not one declared in the workspace.
        assertRefused(rename("Dog.cls", "Database", 0, "Db"), cannot);
        assertRefused(rename("Dog.cls", "query(''", 0, "ask"), cannot);
        // This line and the next three refuse, in turn: a name that starts with a digit, a field
        // name Dog would inherit from Animal, a method with the same Integer parameter as
        // Animal.walk, and an existing type name.
        assertRefused(rename("Dog.cls", "tail", 0, "2tail"), "Invalid identifier 2tail: it must begin with a letter");
        assertRefused(rename("Dog.cls", "tail", 0, "legs"), "The new name conflicts with a member of Animal");
        assertRefused(rename("Dog.cls", "jump", 0, "walk"), "The new name conflicts with a member of Animal");
        assertRefused(rename("Dog.cls", "Dog", 0, "Animal"), "A type named Animal already exists");
    }
}
