package MITI.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

  /**
   * A namespace: its prefix and URI.
   */
  public static class NsName {
    private String prefix;
    private String uri;

    public NsName(String prefix, String uri) {
      this.prefix = prefix;
      this.uri = uri;
    }

    public String getPrefix() {
      return this.prefix;
    }

    public String getUri() {
      return this.uri;
    }
  }

  /**
   * Escapes markup characters as entities, and line feed, carriage return and tab as character
   * references, so that a value written into an attribute reads back unchanged. Null gives "".
   */
  public static String escapeXml(String text) {
    if (text == null) {
      return "";
    }
    // Sized for the unescaped text. Escapes grow it as needed.
    StringBuilder buffer = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':  buffer.append("&amp;");  break;
        case '<':  buffer.append("&lt;");   break;
        case '>':  buffer.append("&gt;");   break;
        case '"':  buffer.append("&quot;"); break;
        case '\'': buffer.append("&apos;"); break;
        // Written as references because an XML parser normalizes literal line breaks and tabs in
        // attribute values to spaces.
        case '\n': buffer.append("&#10;");  break;
        case '\r': buffer.append("&#13;");  break;
        case '\t': buffer.append("&#9;");   break;
        default:   buffer.append(c);
      }
    }
    return buffer.toString();
  }

  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, parsed elements report no namespace URI or local name.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder();
  }

  /**
   * Returns the text of the element's own text children, or null when it has none.
   */
  public static String getElementValue(Element elt) {
    StringBuilder value = null;
    NodeList children = elt.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only direct TEXT_NODE children count. CDATA sections and text inside child elements are
      // skipped, so <a>x<b>y</b>z</a> gives "xz".
      if (child.getNodeType() == Node.TEXT_NODE) {
        if (value == null) {
          value = new StringBuilder();
        }
        value.append(child.getNodeValue());
      }
    }
    return (value != null) ? value.toString() : null;
  }

  /**
   * Appends a new element to parent, a Document or an Element, in nsDef's namespace with its
   * prefix, or in no namespace when nsDef is null.
   */
  public static Element appendNewElement(Node parent, NsName nsDef, String name) {
    // A Document has no owner document, so it serves as its own factory.
    Document doc = (parent instanceof Document) ? (Document)parent : parent.getOwnerDocument();
    // With a namespace the qualified name is prefix:name, e.g. prefix m and name Item give m:Item.
    Element elt = (nsDef == null) ? doc.createElementNS(null, name)
                                  : doc.createElementNS(nsDef.getUri(), nsDef.getPrefix() + ':' + name);
    parent.appendChild(elt);
    return elt;
  }
}
