package almerix.lib.streamfinder;

/**
 * An exception type thrown when streamfinder authentication fails,
 * containing the underlying error message.
 */
public class AuthenticationException extends RuntimeException {
  /**
   * Fixed so serialized forms stay compatible across builds.
   */
  private static final long serialVersionUID = -8392073929982465546L;

  public AuthenticationException(String string) {
    super(string);
  }
}
