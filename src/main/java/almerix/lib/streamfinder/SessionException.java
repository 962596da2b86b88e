package almerix.lib.streamfinder;

/**
 * An exception type for streamfinder session errors,
 * containing the underlying error message.
 */
public class SessionException extends RuntimeException {
  private static final long serialVersionUID = 4040140284297287156L;

  public SessionException(String string) {
    super(string);
  }
}
