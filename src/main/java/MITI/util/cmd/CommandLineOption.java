package MITI.util.cmd;

/**
 * A command-line option: the names it is given by and what it does.
 */
public abstract class CommandLineOption {

  /**
   * The names array is kept as passed, not copied.
   */
  private String[] names;
  private String   description;
  private boolean  set;

  protected CommandLineOption(String[] names, String description) {
    this.names = names;
    this.description = description;
  }

  public String[] getNames() {
    return this.names;
  }

  public String getDescription() {
    return this.description;
  }

  public boolean isSet() {
    return this.set;
  }

  /**
   * Takes the option named at args[index], and returns the index of the next argument.
   */
  protected int process(String[] args, int index) {
    // A flag consumes only its own name. Subclasses that take a value add to the returned index.
    this.set = true;
    return index + 1;
  }
}
