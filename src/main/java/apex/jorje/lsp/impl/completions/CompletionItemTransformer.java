package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.impl.index.node.ApexTypeId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;

/** Turns index type ids into completion items; read the ids under the index read lock. */
public final class CompletionItemTransformer {
  private CompletionItemTransformer() {}

  /** One item per id whose simple name (after the last dot) starts with the prefix, ignoring case. */
  public static List<CompletionItem> transform(String prefix, List<ApexTypeId> typeIds) {
    List<CompletionItem> items = new ArrayList<>();
    for (ApexTypeId typeId : typeIds) {
      String apexName = typeId.getApexName().getString();
      // lastIndexOf returns -1 when there is no dot, so the whole name is kept: "Outer.Inner"
      // gives "Inner" and "Foo" gives "Foo".
      String label = apexName.substring(apexName.lastIndexOf('.') + 1);
      // A prefix longer than the label never matches.
      if (label.regionMatches(true, 0, prefix, 0, prefix.length())) {
        items.add(new CompletionItem(label));
      }
    }
    return items;
  }
}
