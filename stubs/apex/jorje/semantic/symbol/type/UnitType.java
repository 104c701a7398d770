// Stand-in for the Apex compiler's API: the kind of a type.
package apex.jorje.semantic.symbol.type;

public enum UnitType { CLASS, TRIGGER, ENUM, INTERFACE }
