/*
 * Tests the persistent Apex index: the built-in library loaded at startup, a reopened index file,
 * the workspace scan, and updates from watched-file events and document changes. Every query runs
 * through read, which holds the index's read lock for the length of one function. onType and
 * exists build on read by looking types up by exact Apex name, and refFiles lists the files
 * recorded as referencing a lowercase symbol key. watched sends a file event and then runs one
 * indexer job, so the change is visible to the next assertion. The tests share one workspace, and
 * several of them add, change or delete files in it.
 */
package apex.jorje.lsp.impl.index;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.lsp.TestWorkspace;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexTest {
    private static final String CLS = "force-app/main/default/classes/";
    @TempDir
    static Path root;
    static TestWorkspace ws;

    @BeforeAll
    static void start() throws Exception {
        // E refers to an undefined F, which keeps E among the files with errors until F appears;
        // Account is placed under .sfdx/tools/sobjects as an SObject.
        ws = new TestWorkspace(root,
                CLS + "A.cls", "public class A {\n  public static Integer twice(Integer x) { return x * 2; }\n  public B partner;\n}",
                CLS + "B.cls", "public class B {\n  public A make() { return new A(); }\n}",
                CLS + "E.cls", "public class E {\n  F f;\n}",
                "force-app/main/default/triggers/T.trigger",
                "trigger T on Account (before insert) {\n  Account acc = new Account();\n  Integer n = A.twice(2);\n}",
                ".sfdx/tools/sobjects/standardObjects/Account.cls", "global class Account {\n  global String Name;\n}");
    }

    @AfterAll
    static void stop() throws Exception {
        ws.close();
    }

    private static <T> T read(Function<ApexIndex, T> query) {
        ApexIndex index = ws.injector.getInstance(ApexIndex.class);
        // The lock is released when the block ends, so each query turns nodes into plain values
        // inside the function, as every caller here does.
        try (IReader ignored = index.getNd().acquireReadLock()) {
            return query.apply(index);
        }
    }

    private static <T> T onType(String apexName, Function<ApexType, T> query) {
        return read(index -> {
            ApexTypeId id = index.findExactTypeId(apexName);
            // A missing id passes null to the query, so exists reports false instead of throwing.
            return query.apply(id == null ? null : id.getType());
        });
    }

    private static boolean exists(String apexName) {
        return onType(apexName, Objects::nonNull);
    }

    private static List<String> refFiles(String symbol) {
        // Keys are lowercase names; a method key adds # and its lowercase parameter types, as in
        // a#twice(integer).
        return read(index -> index.findReferencesBySymbolName(symbol).stream()
                .map(r -> r.getResourceFile().getFilename().getString()).collect(toList()));
    }

    private static void watched(FileChangeType change, Path... files) {
        ws.server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                Stream.of(files).map(f -> new FileEvent(f.toUri().toString(), change)).collect(toList())));
        // Running one indexer job here lets the assertions that follow watched see the event
        // applied without waiting.
        ws.indexer().runOne();
    }

    @Test
    void preludeIndexesBuiltInsAndTheStandardLibrary() {
        List<String> methods = read(index -> index.findExactTypeId("System.Database").getType().getMethods().stream()
                .map(m -> m.getName().getString()).collect(toList()));
        // The prelude includes the DML operations as methods of System.Database.
        assertTrue(methods.containsAll(List.of("query", "insert", "update", "upsert", "delete", "undelete", "merge")),
                methods.toString());
        assertTrue(exists("System.Database.SaveResult"));
        // The parent of MathException is matched with or without the System prefix.
        assertTrue(read(index -> index.findExactTypeId("System.MathException").getParent().getApexName().getString())
                .matches("(System\\.)?Exception"));
        assertTrue(exists("String"));
        assertTrue(exists("System.ApexBaseClass"));
    }

    @Test
    void restartOnTheIndexAddsNeitherTheLibraryNorThePatchTwice(@TempDir Path other) throws Exception {
        // Opening and closing a workspace with no files leaves an index file behind, which the
        // next workspace in the same directory reuses.
        new TestWorkspace(other).close();
        assertTrue(Files.size(other.resolve(".sfdx/tools/apex.db")) > 0);
        try (TestWorkspace again = new TestWorkspace(other, CLS + "Z.cls", "public class Z {}")) {
            ApexIndex index = again.injector.getInstance(ApexIndex.class);
            try (IReader ignored = index.getNd().acquireReadLock()) {
                // System.Database declares four insert methods; eight would mean the library had
                // been loaded again on reopening.
                assertEquals(4, index.findExactTypeId("System.Database").getType().getMethods().stream()
                        .filter(m -> m.getName().getString().equals("insert")).count());
                assertEquals(1, index.fuzzyFindResourceFiles("jar:///StandardApexLibrary/System/Database.cls").size());
                // Only one resource file under the memory scheme is expected after the restart as
                // well.
                assertEquals(1, index.fuzzyFindResourceFiles("memory://").size());
                assertNotNull(index.findExactTypeId("Z").getType());
            }
        }
    }

    /** Lists before each file a sibling that is gone by the time the scan reads it. */
    static class VanishedFileFirst extends SfdxProjects {
        /**
         * Guice injects this class through the binding set up in the test below.
         */
        @Inject
        VanishedFileFirst(Provider<ServerSetup> serverSetupProvider) {
            super(serverSetupProvider);
        }

        @Override
        public Map<String, Set<URI>> getSfdxFiles(SfdxProject project) {
            Map<String, Set<URI>> files = super.getSfdxFiles(project);
            Set<URI> uris = new LinkedHashSet<>();
            // Each listed URI is preceded by Gone.cls resolved against it, a sibling in the same
            // folder that does not exist. The LinkedHashSet keeps that order and holds one
            // Gone.cls per folder.
            for (URI uri : files.get("")) {
                uris.add(uri.resolve("Gone.cls"));
                uris.add(uri);
            }
            // put replaces the set in the map that the superclass returned.
            files.put("", uris);
            return files;
        }
    }

    @Test
    void aFileThatCannotBeReadLeavesTheRestOfTheScanIndexed(@TempDir Path other) throws Exception {
        // The extra module binding replaces SfdxProjects with VanishedFileFirst for this workspace
        // only.
        try (TestWorkspace scanned = new TestWorkspace(other,
                binder -> binder.bind(SfdxProjects.class).to(VanishedFileFirst.class),
                CLS + "Z.cls", "public class Z {}")) {
            ApexIndex index = scanned.injector.getInstance(ApexIndex.class);
            try (IReader ignored = index.getNd().acquireReadLock()) {
                // Z, listed after the missing file, is still indexed.
                assertNotNull(index.findExactTypeId("Z").getType());
            }
        }
    }

    @Test
    void workspaceScanIndexesClassesTriggerSObjectsAndWritesTypings() throws Exception {
        String a = ws.uri(CLS + "A.cls"), b = ws.uri(CLS + "B.cls"), t = ws.uri("force-app/main/default/triggers/T.trigger");
        // Unit kinds come back as strings.
        assertEquals("CLASS", onType("B", x -> x.getUnitType().getString()));
        assertEquals("TRIGGER", onType("T", x -> x.getUnitType().getString()));
        // Account, read from the sobjects folder, must have fields, and every one of them must be
        // an SObjectField node.
        assertTrue(IndexTest.<Boolean>onType("Account", x -> !x.getFields().isEmpty()
                && x.getFields().stream().allMatch(f -> f instanceof SObjectField)));
        // A is referenced by its own file, by B through new A(), and by the trigger through
        // A.twice.
        assertTrue(refFiles("a").containsAll(List.of(a, b, t)), refFiles("a").toString());
        assertTrue(refFiles("b").contains(a));
        assertTrue(refFiles("account").contains(t));
        // Only A, which declares twice, and the trigger, which calls it, refer to that exact
        // method.
        assertEquals(Set.of(a, t), Set.copyOf(refFiles("a#twice(integer)")));
        List<String> errors = read(ApexIndex::getUserFilesWithErrors);
        assertFalse(errors.contains(a) || errors.contains(b) || errors.contains(t), errors.toString());
        Path typings = root.resolve(".sfdx/typings/lwc/apex");
        // A has a public static method and gets an LWC typings file naming it; B has only an
        // instance method and gets none.
        assertTrue(Files.readString(typings.resolve("A.d.ts")).contains("\"@salesforce/apex/A.twice\""));
        assertFalse(Files.exists(typings.resolve("B.d.ts")));
    }

    @Test
    void watchedFilesAddReplaceAndRemoveTypesAndReferences() throws Exception {
        Path c = ws.write(CLS + "C.cls", "public class C {\n  public class Inner { A a; }\n}");
        Path g = ws.write(CLS + "G.cls", "public class G {\n  C c;\n}");
        // other/ is not a package directory, so X is never indexed.
        Path outside = ws.write("other/X.cls", "public class X {}");
        String cUri = c.toUri().toString(), gUri = g.toUri().toString();
        watched(FileChangeType.Created, c, g, outside);
        assertTrue(exists("C.Inner"));
        assertFalse(exists("X"));
        assertTrue(refFiles("a").contains(cUri));
        // G refers to C, created in the same batch, so it resolves without errors.
        assertFalse(read(ApexIndex::getUserFilesWithErrors).contains(gUri));

        // The new content drops Inner and its reference to A, and refers to B instead.
        ws.write(CLS + "C.cls", "public class C {\n  B b;\n}");
        watched(FileChangeType.Changed, c);
        assertTrue(exists("C"));
        assertFalse(exists("C.Inner"));
        assertFalse(refFiles("a").contains(cUri));
        assertTrue(refFiles("b").contains(cUri));

        Files.delete(c);
        watched(FileChangeType.Deleted, c);
        assertFalse(exists("C"));
        assertFalse(refFiles("b").contains(cUri));
        // a file that used the deleted type no longer resolves it
        watched(FileChangeType.Changed, g);
        // G.cls is unchanged on disk; re-indexing it after C is gone puts it among the files with
        // errors.
        assertTrue(read(ApexIndex::getUserFilesWithErrors).contains(gUri));
    }

    @Test
    void sobjectAndProjectFileEventsRescanTheWorkspace() {
        Path contact = ws.write(".sfdx/tools/sobjects/standardObjects/Contact.cls", "global class Contact {\n  global String Name;\n}");
        // An SObject event triggers a full rescan, which leaves the workspace classes indexed as
        // well.
        watched(FileChangeType.Created, contact);
        assertTrue(exists("Contact"));
        assertTrue(exists("A"));
        Path y = ws.write("lib/Y.cls", "public class Y {}");
        watched(FileChangeType.Created, y);
        // lib is not yet a package directory, so Y is ignored.
        assertFalse(exists("Y"));
        // Adding lib to packageDirectories and reporting the project file as changed rescans with
        // both folders.
        watched(FileChangeType.Changed, ws.write("sfdx-project.json",
                "{\"packageDirectories\":[{\"path\":\"force-app\"},{\"path\":\"lib\"}]}"));
        assertTrue(exists("Y"));
        assertTrue(exists("Contact"));
    }

    @Test
    void didChangeReindexesTheFileAndReresolvesFilesWithErrors() {
        String e = ws.uri(CLS + "E.cls"), f = ws.uri(CLS + "F.cls");
        assertTrue(read(ApexIndex::getUserFilesWithErrors).contains(e));
        // F is also written to disk, with no field, so the later assertion shows which content was
        // indexed.
        ws.write(CLS + "F.cls", "public class F {}");
        ws.server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(f, "apex", 1, "public class F {}")));
        // A change with no range replaces the whole text; the index reflects the edited buffer
        // without any runOne call.
        ws.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(f, 2),
                List.of(new TextDocumentContentChangeEvent("public class F {\n  public Integer n;\n}"))));
        // Field n exists only in the edited text, not in F.cls on disk.
        assertEquals("n", onType("F", x -> x.getFields().get(0).getName().getString()));
        // Indexing F also re-resolves E, which now finds F.
        assertFalse(read(ApexIndex::getUserFilesWithErrors).contains(e));
    }
}
