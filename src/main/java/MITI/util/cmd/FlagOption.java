package MITI.util.cmd;

/**
 * An option that takes no value.
 */
public class FlagOption extends CommandLineOption {

  /**
   * isSet tells whether any of its names appeared.
   */
  public FlagOption(String[] names, String description) {
    super(names, description);
  }
}
