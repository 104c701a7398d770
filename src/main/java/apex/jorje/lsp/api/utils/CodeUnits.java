package apex.jorje.lsp.api.utils;

import apex.jorje.semantic.compiler.CodeUnit;

import java.util.List;

public final class CodeUnits {
    private CodeUnits() {}

    /** The unit compiled from the source with this known name, or null. */
    public static CodeUnit getMatchingElement(List<CodeUnit> codeUnits, String knownName) {
        // Known names are compared exactly, case included; if several match, the first one wins.
        return codeUnits.stream()
                .filter(c -> c.getSourceFile().getKnownName().equals(knownName))
                .findFirst()
                .orElse(null);
    }
}
