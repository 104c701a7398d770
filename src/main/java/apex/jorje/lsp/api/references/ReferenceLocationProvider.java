package apex.jorje.lsp.api.references;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.lsp4j.Location;

public interface ReferenceLocationProvider {
    /** Stores the references in the resource file; takes the write lock itself. */
    void createNdReferences(ApexResourceFile resourceFile, List<ReferenceInfo> referenceInfos, Nd nd);

    /**
     * Locations of the indexed references to the type, read from the index that is passed in.
     */
    List<Location> getReferenceLocations(ApexIndex apexIndex, TypeInfo type);

    /**
     * Same for one member alone; getInstanceMethodLocations also covers overriding methods.
     */
    List<Location> getReferenceLocations(ApexIndex apexIndex, Member member);

    /** The method's references plus those of equivalent methods in ancestor and descendant types. */
    List<Location> getInstanceMethodLocations(
            Provider<ApexIndex> apexIndexProvider, ApexCompilerService compilerService, MethodInfo method);
}
