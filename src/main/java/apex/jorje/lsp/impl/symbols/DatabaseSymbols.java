/*
 * Writes DML method nodes into the index entry for System.Database while holding the index's write
 * lock. Each of insert, update, upsert, delete and undelete gets four overloads: a single SObject
 * or a List<SObject>, each with and without a trailing Boolean. Merge gets two overloads. If
 * System.Database is not in the index, nothing is written.
 */
package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;

import java.util.Map;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NullProgressMonitor;

/**
 * Apex source cannot declare methods named after DML keywords, so System/Database.cls cannot hold
 * Database.insert and its kin: this adds them to System.Database in the index.
 */
public class DatabaseSymbols {
  private static final String DATABASE = "System.Database";
  private static final String MODIFIERS = "global,static";
  private static final Map<String, String> DML_RESULTS = Map.of(
      "insert", "SaveResult",
      "update", "SaveResult",
      "upsert", "UpsertResult",
      "delete", "DeleteResult",
      "undelete", "UndeleteResult");

  public void patch(ApexIndex apexIndex) {
    Nd nd = apexIndex.getNd();
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      ApexTypeId typeId = apexIndex.findExactTypeId(DATABASE);
      ApexType database = typeId == null ? null : typeId.getType();
      if (database == null) {
        // Returning inside the try still runs the finally, so the lock is released when
        // System.Database is not indexed.
        return;
      }
      // Example: for upsert the return types are System.Database.UpsertResult and
      // List<System.Database.UpsertResult>.
      DML_RESULTS.forEach((name, result) -> {
        String resultType = DATABASE + "." + result;
        addMethod(nd, database, name, resultType, "SObject");
        addMethod(nd, database, name, resultType, "SObject", "Boolean");
        addMethod(nd, database, name, "List<" + resultType + ">", "List<SObject>");
        addMethod(nd, database, name, "List<" + resultType + ">", "List<SObject>", "Boolean");
      });
      String mergeResult = DATABASE + ".MergeResult";
      addMethod(nd, database, "merge", mergeResult, "SObject", "SObject");
      addMethod(nd, database, "merge", "List<" + mergeResult + ">", "SObject", "List<SObject>");
    } finally {
      nd.releaseWriteLock();
    }
  }

  private static void addMethod(Nd nd, ApexType type, String name, String returnType, String... parameterTypes) {
    // Parameter names come from their position. For example, merge's list overload gets param1 of
    // type SObject and param2 of type List<SObject>.
    ApexMethod method = new ApexMethod(nd, type, name, returnType, MODIFIERS, 0);
    for (int i = 0; i < parameterTypes.length; i++) {
      new ApexMethodParameter(nd, method, "param" + (i + 1), parameterTypes[i]);
    }
  }
}
