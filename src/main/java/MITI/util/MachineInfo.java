/*
 * Gathers host identity and runtime facts from the platform as static calls with no shared state.
 * The host name, host id and MAC address calls return null when the fact can't be had. The
 * hardware, software, encoding and Java calls join system properties into short display strings.
 */
package MITI.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * Facts about this machine and its Java runtime, as written in host files.
 */
public class MachineInfo {

  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      // An unresolvable local host name is reported as null rather than thrown.
      return null;
    }
  }

  public static String getMacAddress() {
    // Delegates to MacAddress, which the tests show returns the first up interface's address or
    // null.
    return MacAddress.getMacAddress();
  }

  /**
   * Returns the host id as the system's hostid command prints it, or null when it can't be had.
   */
  public static String getHostId() {
    try {
      // Runs hostid from the PATH; if the command is absent, start throws IOException and the
      // method returns null.
      Process process = new ProcessBuilder("hostid").start();
      String line;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        // Only the first output line is used; the reader is closed before waiting for the exit
        // code.
        line = reader.readLine();
      }
      // A nonzero exit code, no output or a blank line all give null.
      if (process.waitFor() != 0 || line == null || line.trim().isEmpty()) {
        return null;
      }
      return line.trim();
    }
    catch (IOException e) {
      return null;
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  public static String getHardware() {
    return System.getProperty("os.arch") + ", " + Runtime.getRuntime().availableProcessors() + " processors";
  }

  public static String getSoftware() {
    return System.getProperty("os.name") + " " + System.getProperty("os.version");
  }

  public static String getEncoding() {
    // For example "UTF-8"; HostFileTest checks that the written file holds exactly this name.
    return Charset.defaultCharset().name();
  }

  public static String getJavaInfo() {
    return System.getProperty("java.vendor") + " " + System.getProperty("java.version");
  }
}
