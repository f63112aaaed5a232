/*
 * Holds the single argument that follows an option's name.
 */
package MITI.util.cmd;

import java.io.File;

/**
 * An option followed by its value.
 */
public class Option extends CommandLineOption {

  private String value;

  public Option(String[] names, String description) {
    super(names, description);
  }

  public String getStringValue() {
    return this.value;
  }

  public File getFileValue() {
    // With no value set, new File(null) throws NullPointerException.
    return new File(this.value);
  }

  @Override
  protected int process(String[] args, int index) {
    // For args {"-f"} at index 0, 1 >= 1, so the value is missing.
    if (index + 1 >= args.length) {
      throw new IllegalArgumentException("Missing value for option " + args[index]);
    }
    this.value = args[index + 1];
    // super marks the option set and returns index+1; the extra 1 skips the value, so index 0
    // gives 2.
    return super.process(args, index) + 1;
  }
}
