/*
 * Checks SoapUtil's fault building and printing, its element copying and child creation, and its
 * lenient number parsing. XML is built or printed, then parsed back with XmlUtil's builder and
 * checked through the children and child helpers, which match child elements by qualified name,
 * prefix included.
 */
package MITI.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import MITI.util.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapUtilTest {

  /**
   * Parses the string and returns its root element.
   */
  private static Element parse(String xml) throws Exception {
    return XmlUtil.getDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && n.getNodeName().equals(name)) {
        children.add((Element)n);
      }
    }
    return children;
  }

  /**
   * Fails the test, with the name as message, unless exactly one child has that name.
   */
  private static Element child(Element parent, String name) {
    List<Element> children = children(parent, name);
    assertEquals(name, 1, children.size());
    return children.get(0);
  }

  @Test
  public void faultMessagePrintsAndParsesBack() throws Exception {
    // The newline and the characters <&> test that text and attributes survive escaping through
    // printXml and parse.
    Exception cause = new IllegalStateException("inner\ncause");
    Exception exception = new RuntimeException("outer <&>", cause);
    StringBuffer text = new StringBuffer();
    SoapUtil.printXml(SoapUtil.prepareFaultMessage(exception, "Server", SoapUtil.MIMB_AGENT_EXCEPTION).getDocumentElement(), text);

    Element fault = parse(text.toString());
    assertEquals("Fault", fault.getNodeName());
    assertEquals("Server", child(fault, "faultcode").getTextContent());
    assertEquals("outer <&>", child(fault, "faultstring").getTextContent());
    // The detail holds one exception element in the NS_COMMON namespace, with one StackTraceLine
    // per stack frame and the cause nested in the same layout.
    Element detail = child(child(fault, "detail"), "common:MimbAgentException");
    assertEquals(SoapUtil.NS_COMMON.getUri(), detail.getNamespaceURI());
    assertEquals("outer <&>", detail.getAttribute("errorMessage"));
    List<Element> lines = children(child(detail, "common:StackTraceLines"), "common:StackTraceLine");
    assertEquals(exception.getStackTrace().length, lines.size());
    assertEquals(exception.getStackTrace()[0].toString(), lines.get(0).getTextContent());
    Element causeElt = child(detail, "common:CauseException");
    assertEquals("inner\ncause", causeElt.getAttribute("errorMessage"));
    assertEquals(cause.getStackTrace().length, children(child(causeElt, "common:StackTraceLines"), "common:StackTraceLine").size());

    // An exception without a message must still give an empty faultstring element.
    Document noMessage = SoapUtil.prepareFaultMessage(new RuntimeException(), "Client", SoapUtil.MIMB_AGENT_EXCEPTION);
    assertEquals("", child(noMessage.getDocumentElement(), "faultstring").getTextContent());
  }

  @Test
  public void copiesAndAddsElementsAndReadsNumbers() throws Exception {
    Element src = parse("<a x=\"1\"><b y=\"2\">text</b><c/></a>");
    Element target = XmlUtil.appendNewElement(XmlUtil.getDocumentBuilder().newDocument(), null, "t");
    // The source root's attributes land on target itself, while its children are recreated under
    // the given namespace with the log prefix.
    SoapUtil.copyElementToElement(src, target, SoapUtil.NS_LOG);
    assertEquals("1", target.getAttribute("x"));
    Element b = child(target, "log:b");
    assertEquals(SoapUtil.NS_LOG.getUri(), b.getNamespaceURI());
    assertEquals("2", b.getAttribute("y"));
    assertEquals("text", XmlUtil.getElementValue(b));
    child(target, "log:c");

    Element prefixed = XmlUtil.appendNewElement(target, null, "t2");
    // A source prefix such as p: is replaced, not kept.
    SoapUtil.copyElementToElement(parse("<p:a xmlns:p=\"urn:p\"><p:b/></p:a>"), prefixed, SoapUtil.NS_LOG);
    assertEquals(SoapUtil.NS_LOG.getUri(), child(prefixed, "log:b").getNamespaceURI());
    Element kept = XmlUtil.appendNewElement(target, null, "t3");
    // With a null namespace, children keep their own: b its default urn:d, c none.
    SoapUtil.copyElementToElement(parse("<a><b xmlns=\"urn:d\"/><c/></a>"), kept, null);
    assertEquals("urn:d", child(kept, "b").getNamespaceURI());
    assertEquals(null, child(kept, "c").getNamespaceURI());

    Element added = SoapUtil.addChildElement(target, SoapUtil.NS_LOG, "d", new String[] {"k", "v"});
    assertEquals("v", added.getAttribute("k"));
    try {
      // Attributes come as name/value pairs, so an odd-length array is rejected.
      SoapUtil.addChildElement(target, SoapUtil.NS_LOG, "e", new String[] {"k"});
      fail();
    }
    catch (IllegalArgumentException e) {
      // expected
    }

    assertEquals(-5, SoapUtil.getInt("-5"));
    // A value beyond the int range needs getLong.
    assertEquals(9999999999L, SoapUtil.getLong("9999999999"));
    // Null and non-numeric text both read as 0 instead of throwing.
    for (String bad : new String[] {null, "x"}) {
      assertEquals(0, SoapUtil.getInt(bad));
    }
    assertEquals(0, SoapUtil.getLong("x"));
  }
}
