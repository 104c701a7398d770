// Stand-in for the Apex compiler's API: thrown on a path that should not be reached.
package apex.jorje.semantic.exception;

public class UnexpectedCodePathException extends RuntimeException {
  public UnexpectedCodePathException(String message) { super(message); }
}
