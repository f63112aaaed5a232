package MITI.util.cmd;

import java.io.PrintStream;
import java.util.Arrays;

public class CommandLineParser {

  /**
   * Sets the options named in args, from index start on.
   * @throws IllegalArgumentException for an unknown argument or an option missing its value.
   */
  public static void process(String[] args, int start, CommandLineOption[] options) {
    int i = start;
    while (i < args.length) {
      CommandLineOption option = null;
      // When several options share a name, the last one in the array wins.
      for (CommandLineOption o : options) {
        if (Arrays.asList(o.getNames()).contains(args[i])) {
          option = o;
        }
      }
      if (option == null) {
        throw new IllegalArgumentException("Unknown argument " + args[i]);
      }
      // Each option returns the index after what it consumed, which must exceed i or the loop
      // never ends.
      i = option.process(args, i);
    }
  }

  public static void printUsage(CommandLineOption[] options, PrintStream out) {
    for (CommandLineOption o : options) {
      // Names are padded to 20 characters. Longer ones push the description right.
      out.println(String.format("  %-20s %s", String.join(", ", o.getNames()), o.getDescription()));
    }
  }
}
