/*
 * Tests HostFile and the command-line classes it uses. The command is run with -f, and the written
 * XML is checked for the MAC address or host id, an empty version and the default encoding. A
 * HostFile is built from filled info objects, written, and read back into empty ones, and the text
 * it gives back must equal the file. Malformed XML and a document with a DOCTYPE entity must both
 * raise LicenseException. CommandLineParser is checked for a start index, value options, flags,
 * unknown names and missing values.
 */
package MITI.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MITI.server.services.common.DbInfo;
import MITI.server.services.common.HostInfo;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.SystemInfo;
import MITI.util.MacAddress;
import MITI.util.cmd.CommandLineOption;
import MITI.util.cmd.CommandLineParser;
import MITI.util.cmd.FlagOption;
import MITI.util.cmd.HelpOption;
import MITI.util.cmd.Option;

import java.io.File;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void commandWritesTheLicenseFile() throws Exception {
    File out = new File(tmp.getRoot(), "out.xml");
    // -f names the output file for the command.
    HostFile.main(new String[] {"-f", out.getPath()});

    String text = FileUtil.readContent(out, FileUtil.UTF8);
    String mac = MacAddress.getMacAddress();
    // When no MAC address is found, a HostId element is expected instead.
    assertTrue(text, text.contains(mac != null ? "<MacAdress>" + mac + "</MacAdress>" : "<HostId>"));
    // The test expects the version element to be empty.
    assertTrue(text, text.contains("<Version></Version>"));
    assertTrue(text, text.contains("<SystemEncoding>" + Charset.defaultCharset().name() + "</SystemEncoding>"));
  }

  @Test
  public void hostFileReadsBackWhatItWrites() throws Exception {
    HostInfo host = new HostInfo();
    host.setHostId("007f0100");
    // A labelled MAC address checks that the suffix survives the round trip.
    host.setMacAddress("08:00:27:aa:bb:cc(VirtualBox?)");
    SystemInfo system = new SystemInfo();
    system.setHardware("amd64, 4 processors");
    system.setSoftware("Linux 6.1");
    system.setEncoding("UTF-8");
    // Quotes, angle brackets and an ampersand check that escaping survives the round trip.
    system.setJava("Vendor <\"17\"> & co");
    DbInfo db = new DbInfo();
    db.setDbType("PostgreSQL");
    // The ampersands in the query string check escaping in the connect string.
    db.setDbConnectString("jdbc:postgresql://localhost/mir?a=1&b=2");
    db.setDbUserName("mir");
    db.setMirDatabaseVersion("5.2");
    db.setDatabaseSizeInfo("12 MB");
    db.setDbVersion("15.4");
    db.setJdbcDriver("org.postgresql.Driver");
    db.setJdbcDriverVersion("42.7");
    db.setTransactionIsolationLevel(2);

    File file = new File(tmp.getRoot(), "host.xml");
    new HostFile(host, "11.0.1", system, db).write(file);
    String text = FileUtil.readContent(file, FileUtil.UTF8);
    // The version and database info are null here, so all that is read comes from the text.
    HostFile read = new HostFile(new HostInfo(), null, new SystemInfo(), null);
    read.read(text);
    // The text the reader gives back must equal the written file exactly.
    assertEquals(text, read.getText());

    // Both inputs must be rejected: an unclosed element, and a DOCTYPE that declares an entity
    // used in the body.
    for (String bad : new String[] {"<License><Version>1</License>",
        "<!DOCTYPE License [<!ENTITY v \"1\">]><License><Version>&v;</Version></License>"}) {
      try {
        read.read(bad);
        fail(bad);
      }
      catch (LicenseException e) {
        // expected
      }
    }
  }

  @Test
  public void parserSetsOptionsAndRejectsBadArguments() {
    Option file = new Option(new String[] {"-f", "--file"}, "file");
    FlagOption flag = new FlagOption(new String[] {"-h"}, "flag");
    HelpOption help = new HelpOption();
    CommandLineOption[] options = {help, file, flag};

    // Starting at index 1 skips "skipped"; --file takes x.xml as its value, and -h sets the flag.
    CommandLineParser.process(new String[] {"skipped", "--file", "x.xml", "-h"}, 1, options);
    assertEquals("x.xml", file.getStringValue());
    assertTrue(flag.isSet());
    // The help option is not set, because no argument named it.
    assertFalse(help.isSet());

    // {"-x"} has an unknown name. For {"-h","-f"}, -h moves to index 1, then -f finds 2 >= 2 and
    // has no value.
    for (String[] args : new String[][] {{"-x"}, {"-h", "-f"}}) {
      try {
        CommandLineParser.process(args, 0, options);
        fail();
      }
      catch (IllegalArgumentException e) {
        // Both error messages name the offending argument, which is the last one here.
        assertTrue(e.getMessage(), e.getMessage().contains(args[args.length - 1]));
      }
    }
  }
}
