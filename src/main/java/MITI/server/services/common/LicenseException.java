package MITI.server.services.common;

/**
 * Thrown when license or host information cannot be read.
 */
public class LicenseException extends Exception {

  /**
   * Fixed serialization id. Change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public LicenseException(String message) {
    super(message);
  }
}
