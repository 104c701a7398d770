/*
 * Immutable holder of the project's package directories and namespace, with a check of whether a
 * file lies inside one of those directories.
 */
package apex.jorje.lsp.impl.index;

import java.nio.file.Path;
import java.util.List;

/** The package directories (absolute) and namespace of the workspace's sfdx-project.json. */
public class SfdxProject {
    private final List<Path> packageDirectories;
    private final String namespace;

    public SfdxProject(List<Path> packageDirectories, String namespace) {
        this.packageDirectories = packageDirectories;
        this.namespace = namespace;
    }

    public List<Path> getPackageDirectories() {
        return packageDirectories;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isUnderPackageDirectory(Path file) {
        // The file is made absolute and normalized so that relative paths and .. segments compare
        // correctly; Path.startsWith matches whole elements, so /p/src2 is not under /p/src.
        Path path = file.toAbsolutePath().normalize();
        return packageDirectories.stream().anyMatch(path::startsWith);
    }
}
