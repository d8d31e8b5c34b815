/*
 * Unchecked exception whose code field is set to 1 by its only constructor.
 */
package unnamed;

public final class DisposedException extends RuntimeException {
  public final int code;

  public DisposedException() {
    code = 1;
  }
}
