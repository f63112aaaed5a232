/*
 * Serializes each LogEvent as a Message element and writes it in the framed form
 * MimbLogOutputStream parses: start marker, 8-byte space-padded size, end marker, then the UTF-8
 * body. log writes one event and flushes it so the reader sees it at once, while writeLogEventXml
 * is static and works with any stream. One Document held by the class serves only to create
 * elements.
 */
package MITI.util.log;

import MITI.server.services.common.LogEvent;
import MITI.util.DateUtil;
import MITI.util.XmlUtil;
import MITI.util.text.MessageLiteral;
import MITI.util.xml.SoapUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 Class: XmlLogEventHandler
 Description: Writes log events as size-prefixed XML messages to an output stream.
 */

public class XmlLogEventHandler extends LogEventHandler
{

    /*=============================================================*/
    /* Statics                                                     */
    /*=============================================================*/

private static Document eventDoc = null;

/**
 * A parser configuration failure surfaces as an error when the class is first initialized.
 */
static
{
    try
    {
        eventDoc = XmlUtil.getDocumentBuilder().newDocument();
    }
    catch( ParserConfigurationException e )
    {
        throw new IllegalStateException( e.getMessage(), e );
    }
}

    /*=============================================================*/
    /* Data Members                                                */
    /*=============================================================*/

private OutputStream output;

    /*=============================================================*/
    /* Methods                                                     */
    /*=============================================================*/

public XmlLogEventHandler(OutputStream output)
{
    this.output = output;
}


@Override
public void log( LogEvent event )
{
    try
    {
        writeLogEventXml( event, output );
        output.flush();
    }
    catch( IOException e )
    {
        // Write errors are printed and swallowed, so a failing stream never interrupts the caller.
        e.printStackTrace();
    }
}


public static final void writeLogEventXml( LogEvent p_event, OutputStream p_stream ) throws IOException
{
    Element el = eventDoc.createElement( "Message" );

    // threadId and stackTrace are written only when non-null; type, code and timestamp are always
    // set.
    if ( p_event.getThreadId() != null ) el.setAttribute( "threadId", p_event.getThreadId() );
    el.setAttribute( "type", MessageLiteral.convertLevelToText( p_event.getLevel() ) );
    el.setAttribute( "code", p_event.getCode() );
    el.setAttribute( "timestamp", DateUtil.formatUtcDate(p_event.getTime()) );
    if ( p_event.getStackTrace() != null ) el.setAttribute( "stackTrace", p_event.getStackTrace() );

    SoapUtil.setElementValue( el, p_event.getText() );

    StringBuffer buff = new StringBuffer();

    SoapUtil.printXml( el, buff, null, false );

    // The size must count UTF-8 bytes, not characters, because the reader counts body bytes; "é"
    // is one character but two bytes.
    byte[] body = buff.toString().getBytes( "UTF-8" );

    // Header and body go out in separate calls; the reader keeps its state across writes, so no
    // single write needs to hold a whole message.
    p_stream.write( MimbLogOutputStream.MIR_LOG_EVENT_HEADER_START );
    // Pads the count with spaces, then cuts it to the fixed 8-byte size width. For example, 1234
    // becomes "1234    ". The reader parses all eight bytes, so bodies must stay below
    // 100,000,000 bytes.
    p_stream.write( (Integer.toString(body.length) + "        ").substring(0, MimbLogOutputStream.MIR_LOG_EVENT_HEADER_SIZE_LEN).getBytes( "UTF-8" ) );
    p_stream.write( MimbLogOutputStream.MIR_LOG_EVENT_HEADER_END );
    p_stream.write( body );
}


}
