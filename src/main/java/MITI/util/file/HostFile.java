/*
 * Builds and reads an XML host description: a License root holding a host id, a hardware address,
 * a version string, an ApplicationServer section and an optional DatabaseServer section. getText
 * assembles the text by hand, escaping each value, and write stores it as UTF-8. read parses such
 * text back into fresh HostInfo, SystemInfo and DbInfo objects, looking only at direct children of
 * each element. main is a command-line tool that gathers facts about the current machine and
 * writes them to a file without the database section.
 */
package MITI.util.file;

import MITI.server.services.common.DbInfo;
import MITI.server.services.common.HostInfo;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.SystemInfo;
import MITI.util.MacAddress;
import MITI.util.MachineInfo;
import MITI.util.VersionInfo;
import MITI.util.XmlUtil;
import MITI.util.cmd.CommandLineOption;
import MITI.util.cmd.CommandLineParser;
import MITI.util.cmd.FlagOption;
import MITI.util.cmd.HelpOption;
import MITI.util.cmd.Option;
import MITI.util.xml.SoapUtil;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HostFile
{
   /**
    * Set by the constructor or replaced wholesale by read; getText uses whatever they hold at that
    * moment.
    */
   private HostInfo               hostInfo;
   private String                 versionInfo;
   private SystemInfo             systemInfo;
   private DbInfo                 dbInfo;

   /**
    * Lines end with CR LF, and the final closing tag has no line end after it.
    */
   private static final String EOL               = "\r\n";

   /**
    * Element names are written and matched exactly as spelled in these constants.
    */
   private static final String HOST              = "License";
   private static final String HOST_ID           = "HostId";
   private static final String MAC_ADRESS        = "MacAdress";
   private static final String VERSION_INFO      = "Version";

   private static final String SYSTEM            = "ApplicationServer";
   private static final String SYSTEM_HARDWARE   = "SystemHardware";
   private static final String SYSTEM_SOFTWARE   = "SystemSoftware";
   private static final String SYSTEM_ENCODING   = "SystemEncoding";
   private static final String SYSTEM_JAVA       = "SystemJava";

   private static final String DB                = "DatabaseServer";
   private static final String DB_TYPE           = "Type";
   private static final String DB_URL            = "ConnectionString";
   private static final String DB_USER           = "UserName";
   private static final String DB_MIR_VERSION    = "MIRDatabaseVersion";
   private static final String DB_SIZE           = "DatabaseInformation";
   /**
    * This shares its text with VERSION_INFO without a clash, because lookups only see direct
    * children: Version under License is the product version, Version under DatabaseServer the
    * database's.
    */
   private static final String DB_VERSION        = "Version";
   private static final String DB_DRIVER         = "JDBCDriver";
   private static final String DB_DRIVER_VERSION = "JDBCDriverVersion";
   private static final String DB_ISOLATION_LEVEL = "TransactionIsolationLevel";


   /**
    * The database part may be null, as main passes it, which drops the DatabaseServer section from
    * getText; the host and system parts are dereferenced there and must be set.
    */
   public HostFile(final HostInfo host, final String ver, final SystemInfo system, final DbInfo db)
   {
      this.hostInfo = host;
      this.versionInfo = ver;
      this.systemInfo = system;
      this.dbInfo = db;
   }

   /**
    * Appends elements in a fixed order, each value passed through XmlUtil.escapeXml so characters
    * such as < and & keep the markup intact. Host id and hardware address are left out when null,
    * while the version and all four system values are always written. Indentation is four spaces
    * per nesting level.
    */
   public String getText()
   {
      StringBuffer buffer = new StringBuffer();
      // The declared encoding matches the UTF-8 that write uses to store this text.
      buffer.append("<?xml version='1.0' encoding='UTF-8'?>").append(HostFile.EOL);
      buffer.append("<").append(HostFile.HOST).append(">").append(HostFile.EOL);

      if (this.hostInfo.getHostId() != null) {
         buffer
         .append("    <")
         .append(HostFile.HOST_ID)
         .append(">")
         .append(XmlUtil.escapeXml(this.hostInfo.getHostId()))
         .append("</")
         .append(HostFile.HOST_ID).append(">").append(HostFile.EOL);
      }
      if (this.hostInfo.getMacAddress() != null) {
         buffer
         .append("    <")
         .append(HostFile.MAC_ADRESS)
         .append(">")
         .append(XmlUtil.escapeXml(this.hostInfo.getMacAddress()))
         .append("</")
         .append(HostFile.MAC_ADRESS).append(">").append(HostFile.EOL);
      }
      buffer
      .append("    <")
      .append(HostFile.VERSION_INFO)
      .append(">")
      .append(XmlUtil.escapeXml(this.versionInfo))
      .append("</")
      .append(HostFile.VERSION_INFO).append(">").append(HostFile.EOL);

      buffer.append("    <").append(HostFile.SYSTEM).append(">").append(HostFile.EOL);
      buffer
      .append("        <")
      .append(HostFile.SYSTEM_HARDWARE)
      .append(">")
      .append(XmlUtil.escapeXml(this.systemInfo.getHardware()))
      .append("</")
      .append(HostFile.SYSTEM_HARDWARE).append(">").append(HostFile.EOL);
      buffer
      .append("        <")
      .append(HostFile.SYSTEM_SOFTWARE)
      .append(">")
      .append(XmlUtil.escapeXml(this.systemInfo.getSoftware()))
      .append("</")
      .append(HostFile.SYSTEM_SOFTWARE).append(">").append(HostFile.EOL);
      buffer
      .append("        <")
      .append(HostFile.SYSTEM_ENCODING)
      .append(">")
      .append(XmlUtil.escapeXml(this.systemInfo.getEncoding()))
      .append("</")
      .append(HostFile.SYSTEM_ENCODING).append(">").append(HostFile.EOL);
      buffer
      .append("        <")
      .append(HostFile.SYSTEM_JAVA)
      .append(">")
      .append(XmlUtil.escapeXml(this.systemInfo.getJava()))
      .append("</")
      .append(HostFile.SYSTEM_JAVA).append(">").append(HostFile.EOL);
      buffer.append("    </").append(HostFile.SYSTEM).append(">").append(HostFile.EOL);


      // The whole section is skipped when no database information was given.
      if (this.dbInfo != null) {
         buffer.append("    <").append(HostFile.DB).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_TYPE)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getDbType()))
         .append("</")
         .append(HostFile.DB_TYPE).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_URL)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getDbConnectString()))
         .append("</")
         .append(HostFile.DB_URL).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_USER)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getDbUserName()))
         .append("</")
         .append(HostFile.DB_USER).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_MIR_VERSION)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getMirDatabaseVersion()))
         .append("</")
         .append(HostFile.DB_MIR_VERSION).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_SIZE)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getDatabaseSizeInfo()))
         .append("</")
         .append(HostFile.DB_SIZE).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_VERSION)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getDbVersion()))
         .append("</")
         .append(HostFile.DB_VERSION).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_DRIVER)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getJdbcDriver()))
         .append("</")
         .append(HostFile.DB_DRIVER).append(">").append(HostFile.EOL);
         buffer
         .append("        <")
         .append(HostFile.DB_DRIVER_VERSION)
         .append(">")
         .append(XmlUtil.escapeXml(this.dbInfo.getJdbcDriverVersion()))
         .append("</")
         .append(HostFile.DB_DRIVER_VERSION).append(">").append(HostFile.EOL);
         // The isolation level goes through String.valueOf instead of the escaper, unlike every
         // other value.
         buffer
         .append("        <")
         .append(HostFile.DB_ISOLATION_LEVEL)
         .append(">")
         .append(String.valueOf(this.dbInfo.getTransactionIsolationLevel()))
         .append("</")
         .append(HostFile.DB_ISOLATION_LEVEL).append(">").append(HostFile.EOL);
         buffer.append("    </").append(HostFile.DB).append(">").append(HostFile.EOL);
      }

      buffer.append("</").append(HostFile.HOST).append(">");

      return buffer.toString();
   }

   /**
    * Encodes the text as UTF-8, matching its declaration, and writes it through
    * FileUtil.writeContent, which replaces any existing content of the file.
    */
   public void write(final File file) throws FileNotFoundException
   {
      FileUtil.writeContent(file, this.getText(), FileUtil.UTF8);
   }

   /**
    * Replaces all four parts of this object with what the text holds; the string itself is parsed,
    * not treated as a file path.
    */
   public void read(final String content) throws LicenseException
   {
      parse(new InputSource(new CharArrayReader(content.toCharArray())));
   }

   /**
    * Configuration, syntax and read failures all become the same LicenseException message, so one
    * catch covers them.
    */
   private void parse(final InputSource src) throws LicenseException
   {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db;
      try {
         // host files never carry a DOCTYPE; refusing it blocks external entities
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         db = dbf.newDocumentBuilder();
      }
      catch (ParserConfigurationException e) {
         throw new LicenseException("Invalid host file");
      }

      Document doc;
      try {
         doc = db.parse(src);
      }
      catch (SAXException e) {
         throw new LicenseException("Invalid host file");
      }
      catch (IOException e) {
         throw new LicenseException("Invalid host file");
      }


      // Values come from direct children of the root, whatever its name; a missing element leaves
      // its field null.
      Element host = doc.getDocumentElement();
      this.hostInfo = new HostInfo();
      this.hostInfo.setHostId(getNodeContent(host, HostFile.HOST_ID));
      this.hostInfo.setMacAddress(getNodeContent(host, HostFile.MAC_ADRESS));
      this.versionInfo  = getNodeContent(host, HostFile.VERSION_INFO);


      // A new SystemInfo is set even when the ApplicationServer section is absent, leaving its
      // fields unset.
      this.systemInfo = new SystemInfo();

      final Element system = getNodeByName(host, HostFile.SYSTEM);
      if (system != null) {
         this.systemInfo.setHardware(getNodeContent(system, HostFile.SYSTEM_HARDWARE));
         this.systemInfo.setSoftware(getNodeContent(system, HostFile.SYSTEM_SOFTWARE));
         this.systemInfo.setEncoding(getNodeContent(system, HostFile.SYSTEM_ENCODING));
         this.systemInfo.setJava(getNodeContent(system, HostFile.SYSTEM_JAVA));
      }

      // dbInfo is never null after parsing, even without a database section in the text, so
      // calling getText on a parsed object emits a DatabaseServer section.
      this.dbInfo = new DbInfo();
      final Element database = getNodeByName(host, HostFile.DB);
      if (database != null) {
         this.dbInfo.setDbType(getNodeContent(database, DB_TYPE));
         this.dbInfo.setDbConnectString(getNodeContent(database, DB_URL));
         this.dbInfo.setDbUserName(getNodeContent(database, DB_USER));
         this.dbInfo.setMirDatabaseVersion(getNodeContent(database, DB_MIR_VERSION));
         this.dbInfo.setDatabaseSizeInfo(getNodeContent(database, DB_SIZE));
         this.dbInfo.setDbVersion(getNodeContent(database, DB_VERSION));
         this.dbInfo.setJdbcDriver(getNodeContent(database, DB_DRIVER));
         this.dbInfo.setJdbcDriverVersion(getNodeContent(database, DB_DRIVER_VERSION));
         this.dbInfo.setTransactionIsolationLevel(SoapUtil.getInt(getNodeContent(database, DB_ISOLATION_LEVEL)));
      }
   }

   private Element getNodeByName(final Element parent, final String name)
   {
      // Only direct children are searched, so a nested element of the same name does not match.
      // The first match is returned, or null when there is none.
      final NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
            return (Element)nodes.item(i);
         }
      }
      return null;
   }

   private String getNodeContent(final Element parent, final String name)
   {
      // The same direct-child rule applies. The text returned includes that of any nested elements.
      final Element node = getNodeByName(parent, name);
      return (node != null) ? node.getTextContent() : null;
   }


   /**
    * These options hold static state: CommandLineParser.process fills them in, and main reads
    * isSet and their values afterwards.
    */
   private static HelpOption helpOption = new HelpOption();

   private static Option fileOption = new Option(new String[] {"-f", "--file" }, "The output file that will contain the host information");

   private static Option interfaceOption = new Option(new String[] {"-i", "--interface" }, "Specify which interface to use");

   private static FlagOption hostIdOption =
      new FlagOption(new String[] {"-h", "--host"}, "Also include the hostId/diskId");

   /**
    * This array is what the parser processes and what the usage text lists, in this order.
    */
   private static CommandLineOption[] options = new CommandLineOption[] {helpOption, fileOption, interfaceOption, hostIdOption};

   private static void printUsage()
   {
      System.out.println("HostInfo usage:");
      CommandLineParser.printUsage(options, System.out);
   }

   /**
    * Exits with 1 on a bad option or a write error and with 0 after printing help; otherwise
    * writes the host file and returns.
    */
   public static void main(final String[] args)
   {
      try {
         CommandLineParser.process(args, 0, options);
      }
      catch (IllegalArgumentException e) {
         System.err.println(e.getMessage());
         printUsage();
         System.exit(1);
      }

      if (helpOption.isSet()) {
         printUsage();
         System.exit(0);
      }

      // Without -f the file goes to HostInfo.xml in the working directory.
      final File file = fileOption.isSet() ? fileOption.getFileValue() : new File("HostInfo.xml");

      HostInfo host = new HostInfo();
      host.setHostName(MachineInfo.getHostName());
      // With -i the address comes from that interface alone, matched by name or display name, and
      // is null when none matches; without it MachineInfo supplies one.
      if (interfaceOption.isSet()) {
         host.setMacAddress(MacAddress.getMacAddress(interfaceOption.getStringValue()));
      }
      else {
         host.setMacAddress(MachineInfo.getMacAddress());
      }

      // The host id is added on request, and also whenever no hardware address was found, so the
      // file has another identifier in that case.
      if (hostIdOption.isSet() || host.getMacAddress() == null) {
         host.setHostId(MachineInfo.getHostId());
      }

      VersionInfo ver = VersionInfo.loadMitiJar(HostFile.class);

      SystemInfo sys = new SystemInfo();
      sys.setHardware(MachineInfo.getHardware());
      sys.setSoftware(MachineInfo.getSoftware());
      sys.setEncoding(MachineInfo.getEncoding());
      sys.setJava(MachineInfo.getJavaInfo());

      // No database information is passed, so the written file has no DatabaseServer section.
      HostFile hostFile = new HostFile(host, ver.getVersionString(), sys, null);

      try {
         hostFile.write(file);
      }
      catch (IOException e) {
         e.printStackTrace();
         System.exit(1);
      }
   }
}
