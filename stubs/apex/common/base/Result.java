// Stand-in for the Apex compiler's API: a result or an error message.
package apex.common.base;

public final class Result<T> {
  private final String error;

  private Result(String error) { this.error = error; }
  public static <T> Result<T> ok() { return new Result<>(null); }
  public static <T> Result<T> error(String error) { return new Result<>(error); }
  public boolean hasError() { return error != null; }
  public String getError() { return error; }
}
