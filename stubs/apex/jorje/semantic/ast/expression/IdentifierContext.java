// Stand-in for the Apex compiler's API: what precedes a name or call.
package apex.jorje.semantic.ast.expression;

public enum IdentifierContext { NONE, THIS, SUPER, TYPE, VARIABLE, EXPRESSION }
