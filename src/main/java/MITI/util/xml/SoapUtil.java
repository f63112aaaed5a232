package MITI.util.xml;

import MITI.util.XmlUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SoapUtil {

  /**
   * Additional static namespace definitions.
   */
  public static final XmlUtil.NsName NS_XMLNS_ENV   = new XmlUtil.NsName("env",  "http://schemas.xmlsoap.org/soap/envelope/");
  public static final XmlUtil.NsName NS_XMLNS_XSD   = new XmlUtil.NsName("xsd",  "http://www.w3.org/2001/XMLSchema");
  public static final XmlUtil.NsName NS_XMLNS_XSI   = new XmlUtil.NsName("xsi",  "http://www.w3.org/2001/XMLSchema-instance");
  public static final XmlUtil.NsName NS_XMLNS_ENC   = new XmlUtil.NsName("enc",  "http://schemas.xmlsoap.org/soap/encoding/");
  public static final XmlUtil.NsName NS_COMMON      = new XmlUtil.NsName("common","http://metaintegration.com/integration/common/5");
  public static final XmlUtil.NsName NS_MIMB_EXE    = new XmlUtil.NsName("mimb_exe","http://metaintegration.com/MIMB/Integration/5");
  public static final XmlUtil.NsName NS_MIMBEX      = new XmlUtil.NsName("mimbex","http://metaintegration.com/MIMB/IntegrationEx/5");
  public static final XmlUtil.NsName NS_MIMB        = new XmlUtil.NsName("mimb",  "http://metaintegration.com/integration/mimb/5");
  public static final XmlUtil.NsName NS_LOG         = new XmlUtil.NsName("log",   "http://metaintegration.com/integration/log/5");
  public static final XmlUtil.NsName NS_CONFIG      = new XmlUtil.NsName("config","http://metaintegration.com/integration/config/5");
  public static final XmlUtil.NsName NS_FILEACCESS  = new XmlUtil.NsName("fileaccess", "http://metaintegration.com/integration/fileaccess/5");
  public static final XmlUtil.NsName NS_FILEBROWSE  = new XmlUtil.NsName("filebrowse", "http://metaintegration.com/integration/filebrowse/5");
  public static final XmlUtil.NsName NS_DATAQUALITY = new XmlUtil.NsName("dataquality", "http://metaintegration.com/integration/dataquality/5");
  public static final XmlUtil.NsName NS_UPGRADE     = new XmlUtil.NsName("upgrade", "http://metaintegration.com/integration/upgrade/5");
  public static final XmlUtil.NsName NS_LICENSE     = new XmlUtil.NsName("license", "http://metaintegration.com/integration/license/5");
  public static final XmlUtil.NsName NS_SETUP       = new XmlUtil.NsName("setup",   "http://metaintegration.com/MIMB/setup/5");
  public static final XmlUtil.NsName NS_PREFERENCES = new XmlUtil.NsName("usrp",    "http://metaintegration.com/MIMB/userpreferences/5");

  public static final XmlUtil.NsName NS_XLINK       = new XmlUtil.NsName("xlink", "http://www.w3.org/1999/XLink");
  
  /**
   * XMI-specific namespace definitions.
   */
  public static final XmlUtil.NsName NS_XMI         = new XmlUtil.NsName("xmi",   "http://www.omg.org/XMI");
  public static final XmlUtil.NsName NS_MIR         = new XmlUtil.NsName("mir",   "http://www.metaintegration.com/MIR_XMI_61");

  /**
   * SOAP-specific names. 
   */
  public static final String SOAP_FAULT = "Fault";
  public static final String SOAP_FAULT_FAULTCODE   = "faultcode";
  public static final String SOAP_FAULT_FAULTSTRING = "faultstring";
  public static final String SOAP_FAULT_DETAIL      = "detail";

  /**
   * Temporary license-related SOAP elements.
   */
  public static final String OEM_PARTNER_TOKEN_HEADER_ELEMENT = "OEMLicenseToken";
  public static final String TEMPORARY_LICENSE_TOKEN_HEADER_ATTRIBUTE = "temporaryLicenseToken";
  public static final String OEM_PARTNER_TOKEN_HEADER_ATTRIBUTE = "oemPartnerToken";
  
  /**
   * Element names used in fault messages.
   * Declared in the NS_COMMON namespace.
   */
  public static final String MIMB_AGENT_EXCEPTION = "MimbAgentException";
  public static final String ATTR_ERROR_MESSAGE = "errorMessage";
  public static final String ELM_STACK_TRACE = "StackTraceLines";
  public static final String ELM_STACK_TRACE_LINE = "StackTraceLine";
  public static final String ELM_CAUSE = "CauseException";
  
  /**
   * Generates an XML representation of the specified XML fragment.
   * After this method is called, <tt>buffer</tt> contains a text string that
   * may be parsed by <tt>XMLReader.parse()</tt> back to the original XML fragment.
   * @param elem Input XML fragment rooted at <tt>elem</tt>.
   * @param buffer The output string buffer where the resulting XML representation is placed.
   */
  
  public static void printXml (Element elem, StringBuffer buffer) {
    // An empty shift still writes line breaks but no indentation.
    printXml(elem, buffer,"", true);
  }
  
  public static void printXml (Element elem, StringBuffer buffer, String shift, boolean useNodeName) {
    String nodeName = null;
    
    if (useNodeName) {
      nodeName = elem.getNodeName();
    } else {
      nodeName = elem.getLocalName();
      if (nodeName==null) {
        nodeName = elem.getNodeName();
      }
    }

    String CR = "\n";
    // A null shift produces single-line output with no indentation.
    if (shift==null) {
      shift = "";
      CR = "";
    }
    
    buffer.append(shift).append('<').append(nodeName);
    NamedNodeMap attrs = elem.getAttributes();
    for (int i=0; i<attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      String attrName = null;
      if (useNodeName) {
        attrName = attr.getNodeName();
      } else {
        attrName = attr.getLocalName();
        if (attrName==null) {
          attrName = attr.getNodeName();
        }
      }
      // In local-name mode, attributes whose name still holds "xmlns:" are dropped.
      if (!useNodeName && (attrName.indexOf("xmlns:")>=0)) {
        continue; // Skip local name for xmlns attributes
      }
      String attrValue = XmlUtil.escapeXml(attr.getNodeValue());
      // Each attribute starts on its own line at the element's indentation.
      buffer.append(CR).append(shift).append(' ').append(attrName).append("=\"").append(attrValue).append('"');
    }
    boolean finishElt = true;
    boolean flagChildFound = false;
    String newShift = null;
    boolean addShift = false;
    NodeList children = elem.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType()==Node.ELEMENT_NODE) {
        if (!flagChildFound) {
          flagChildFound = true;
          if (finishElt) {
            buffer.append(">").append(CR);
            finishElt = false;
          }
          else {
            buffer.append(CR);
          }
          // Indentation doubles per level, e.g. "  " becomes "    " and then "        ".
          newShift = shift+shift;
          addShift = true;
        }
        printXml((Element)child, buffer, newShift, useNodeName); // Print child element
      }
    }
    // Text is only written when there are no child elements, so text mixed with child elements is
    // dropped.
    if (!flagChildFound) {
      String eltValue = XmlUtil.getElementValue(elem);
      if (eltValue!=null && eltValue.length()>0) {
        eltValue = XmlUtil.escapeXml(eltValue);
        buffer.append('>').append(eltValue);
        finishElt = false;
        addShift = false;
      }
    }   
    // An element with no children and no text is self-closed, e.g. "<a/>".
    if (finishElt) {
      buffer.append("/>").append(CR);
    }
    else {
      if (addShift) {
        buffer.append(shift);
      }
      buffer.append("</").append(nodeName).append(">").append(CR);
    }
  }
  
  /**
   * Overwrites only the first text child; without one, a new text node is appended.
   */
  public static void setElementValue(Element elt, String value) {
    NodeList children = elt.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType()==Node.TEXT_NODE) {
        child.setNodeValue(value);
        return;
      }
    }
    Text textNode = elt.getOwnerDocument().createTextNode(value);
    elt.appendChild(textNode);
  }

  /**
   * Adds namespace definition attribute to specified XML element.
   * @param elt Element to which attribute is added.
   * @param ns Namespace definition.
   */
  public static void addNamespaceAttribute (Element elt, XmlUtil.NsName ns) {
    // Declares the prefix by setting an ordinary attribute, e.g. "xmlns:common".
    elt.setAttribute("xmlns:"+ns.getPrefix(), ns.getUri());
  }

  /**
   * Appends a child element. 
   * @param parentElt Parent element of the new child.
   * @param nsDef Namespace definition for the child element.
   * @param childEltName Name of child element.
   * @return New appended child node.
   */
  private static Element appendNewElement (Element parentElt, XmlUtil.NsName nsDef, String childEltName) {
    Document doc = parentElt.getOwnerDocument();
    // The qualified name is "prefix:name", e.g. "common:StackTraceLines", or the bare name when
    // there is no prefix.
    Element childElt = doc.createElementNS(nsDef.getUri(), (nsDef.getPrefix()==null ? "" : nsDef.getPrefix()+':')+childEltName);
    parentElt.appendChild(childElt);
    return childElt;
  }  

  /**
   * Adds new XML element as a new child to specified parent element.
   * @param parentElt Element to which child element is added.
   * @param nsDef Namespace definition for the child element.
   * @param childEltName Name of child element.
   * @param attrs Array containing name-value pairs (alternating names and values) with attributes of
   *        child element..
   * @return New added child node.
   */
  public static Element addChildElement (Element parentElt, XmlUtil.NsName nsDef, String childEltName, String[] attrs) {
    Element eltChild = appendNewElement(parentElt, nsDef, childEltName);
    if (attrs!=null && attrs.length>0) {
      // The child has already been appended when this is thrown.
      if (attrs.length%2 > 0) {
        throw new IllegalArgumentException("Odd number in attributes name-value array parameter.");
      }
      for (int i=0; i<attrs.length; i+=2) {
        eltChild.setAttribute(attrs[i], attrs[i+1]);
      }
    }
    return eltChild;
  }

  /**
   * Builds SOAP fault message for response to a given exception.
   * @param throwable Object storing information about SOAP fault.
   * @param faultCode Fault code storing either server of client exception indication.
   * @param detailTag Detailed information nested element name.
   * @return DOM Document containing the SOAP fault message.
   */
  public static Document prepareFaultMessage(Throwable throwable,  String faultCode, String detailTag) {
    // Create empty fault message.
    
    try {
      Document docFault = XmlUtil.getDocumentBuilder().newDocument();
      
      // Root element.
      Element eltRoot = XmlUtil.appendNewElement(docFault, null, SOAP_FAULT);
      
      // Declare namespace used in this and nested elements.
      addNamespaceAttribute(eltRoot, NS_COMMON);
      
      // Add faultcode
      Element eltFaultcode = XmlUtil.appendNewElement(eltRoot, null, SOAP_FAULT_FAULTCODE);
      setElementValue(eltFaultcode, faultCode);
      
      // Add faultstring
      Element eltFaultString = XmlUtil.appendNewElement(eltRoot, null, SOAP_FAULT_FAULTSTRING);
      String msg = throwable.getMessage();
      // A null message becomes an empty faultstring.
      setElementValue(eltFaultString, (msg!=null) ? msg : "" );
      
      // Append exception, cause exception and stack trace information.
      Element eltDetail = XmlUtil.appendNewElement(eltRoot, null, SOAP_FAULT_DETAIL);
      appendThrowableDataToElement(throwable, eltDetail, detailTag);
      
      return docFault;
    }
    catch (ParserConfigurationException e) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Storing detailed information about the specified object is expressed in the children of newly
   * created element named <tt>detailTag</tt>.
   * @param throwable Originating exception from which diagnostic information is retrieved.
   * @param eltRoot Root element to which a child containing detailed exception information is appended.
   * @param detailTag Element name of the appended child.
   */
  private static void appendThrowableDataToElement(Throwable throwable, Element eltRoot, String detailTag) {
    // Add detail element.
    Element eltMimbException = appendNewElement(eltRoot, NS_COMMON, detailTag);
    
    // Add errorMessage attribute.
    eltMimbException.setAttribute(ATTR_ERROR_MESSAGE, throwable.getMessage());
    
    // Add StackTraceLines element to detail element
    Element eltStackTrace = appendNewElement(eltMimbException, NS_COMMON, ELM_STACK_TRACE);

    // enumerate stack trace elements
    StackTraceElement[] stackTrace = throwable.getStackTrace();
    for (int i = 0; i < stackTrace.length; i++) {
      StackTraceElement eStackTrace = stackTrace[i];
      Element eltStackTraceLine = appendNewElement(eltStackTrace, NS_COMMON, ELM_STACK_TRACE_LINE);
      eltStackTrace.appendChild(eltStackTraceLine);       
      // Add simple text element to StackTraceLine element
      setElementValue(eltStackTraceLine, eStackTrace.toString());
    }
    
    Throwable cause = throwable.getCause();
    // Each cause is nested inside its parent's detail element as CauseException; the chain stops
    // at null or at a self-referencing cause.
    if (cause != null && cause != throwable) { 
      appendThrowableDataToElement(cause, eltMimbException, ELM_CAUSE);
    }
  }

  /**
   * Copies the specified XML element to another new one.  
   * @param src Source XML element with initial DOM structure.
   * @param target Target XML element which may be previously created as a child of any parent code.
   * @param nsDef Optional namespace for the copied child elements; if null, each child keeps its own namespace.
   */
  public static void copyElementToElement(Element src, Element target, XmlUtil.NsName nsDef) {
    String text = null;
    boolean isElementNodePresent = false;

    // Enumerate children of <tt>src</tt> element and propagate them to <tt>target</tt>
    for(int i = 0; i< src.getChildNodes().getLength(); i++) {
      Node n = src.getChildNodes().item(i);
      if (n.getNodeType()==Node.ATTRIBUTE_NODE) {
        target.setAttribute(n.getNodeName(), n.getNodeValue());
      } else if (n.getNodeType() == Node.TEXT_NODE) {
        // If there are several text nodes, the last one wins.
        text = n.getNodeValue();
      }
      else if (n.getNodeType() == Node.ELEMENT_NODE) {
        isElementNodePresent = true;
        Element eltFlatCurr;
        
        if (nsDef!=null) {
          // With nsDef, every copied child is renamed into nsDef's prefix and namespace.
          eltFlatCurr = appendNewElement(target, nsDef, n.getLocalName());
        }
        else {
          // Without nsDef, the child keeps its own prefix, namespace and local name.
          eltFlatCurr = appendNewElement(target, new XmlUtil.NsName(n.getPrefix(), n.getNamespaceURI()), n.getLocalName());
        }
        
        copyElementToElement((Element)n, eltFlatCurr, nsDef);
      }
    }
    
    NamedNodeMap attrs = src.getAttributes();
    for (int j = 0; j < attrs.getLength(); j++) {
      Node attr = attrs.item(j);
      // Attributes are copied by qualified name with no namespace, after the children.
      target.setAttribute(attr.getNodeName(), attr.getNodeValue());
    }

    // Text is copied only to leaf elements, which matches how printXml treats text.
    if (!isElementNodePresent && text != null) {
      setElementValue(target, text);
    }
  }
  
  public static int getInt(String text) {
      // Null, empty, non-numeric or out-of-range input gives 0, e.g. " 5" or "2147483648".
      if (text == null || text.isEmpty()) {
          return 0;
      }
      int result = 0;
      
      try {
          result = Integer.parseInt(text);
      }
      catch (NumberFormatException e) {
          // not a number: fall back to 0
      }
      return result;
  }

  public static long getLong(String text) {
      // Same fallback to 0 as getInt, over the long range.
      if (text == null || text.isEmpty()) {
          return 0;
      }
      long result = 0;

      try {
          result = Long.parseLong(text);
      }
      catch (NumberFormatException e) {
          // not a number: fall back to 0
      }
      return result;
  }

}
