/*
 * A flag option answering to -? and --help.
 */
package MITI.util.cmd;

public class HelpOption extends FlagOption {

  public HelpOption() {
    super(new String[] {"-?", "--help"}, "Print this help");
  }
}
