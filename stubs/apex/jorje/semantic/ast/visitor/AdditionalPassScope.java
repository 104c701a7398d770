// Stand-in for the Apex compiler's API: the scope of a visitor run over a compiled unit.
package apex.jorje.semantic.ast.visitor;

public class AdditionalPassScope {}
