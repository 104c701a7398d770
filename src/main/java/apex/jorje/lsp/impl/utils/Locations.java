package apex.jorje.lsp.impl.utils;

import java.net.URI;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/** Converts compiler locations (line and column from 1) to LSP ones (from 0). */
public final class Locations {
    private Locations() {}

    public static org.eclipse.lsp4j.Location from(URI uri, apex.jorje.data.Location loc) {
        return new org.eclipse.lsp4j.Location(uri.toString(), Ranges.from(loc));
    }

    public static final class Ranges {
        private Ranges() {}

        /** Names never span lines, so the end is on the start line. */
        public static Range from(apex.jorje.data.Location loc) {
            int line = loc.getLine() - 1;
            int column = loc.getColumn() - 1;
            return new Range(
                    new Position(line, column),
                    new Position(line, column + loc.getEndIndex() - loc.getStartIndex()));
        }
    }
}
