/*
 * Parses a byte stream that mixes plain text lines with XML messages, each led by a fixed-width
 * header, into LogEvent objects passed to the subclass's processEvent. Bytes from every write
 * overload go to append, a state machine that first tries to match the header marker, falls back
 * to line-oriented text on the first mismatching byte, and after a complete header collects
 * exactly the declared number of body bytes. The buffer, the state and the pending byte count
 * persist across calls, so a header, line or body may arrive split over many writes. close drains
 * whatever is left as a final text event.
 */
package MITI.util.log;

import MITI.server.services.common.LogEvent;
import MITI.util.DateUtil;
import MITI.util.XmlUtil;
import MITI.util.text.MessageLiteral;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* <p>Title: MimbLogOutputStream</p>
* <p>Description: This class is an abstract class that pretty much does all of the work for parsing
* the mir xml output. Plain text lines and size-prefixed XML messages are turned into log events
* and handed to processEvent.</p>
*/

public abstract class MimbLogOutputStream
  extends OutputStream
{

  /*==============================================================*/
  /* Const                                                        */
  /*==============================================================*/

  private static final int PROCESSING_HEADER = 1;
  private static final int PROCESSING_TEXT   = 2;
  private static final int PROCESSING_XML    = 3;

  /**
   * Marker compared byte by byte at the start of each message; XmlLogEventHandler writes it ahead
   * of the size field.
   */
  public static final byte[] MIR_LOG_EVENT_HEADER_START;

  static
  {
    // getBytes with a charset name declares a checked exception; UTF-8 is required on every Java
    // platform, so the rethrow only satisfies the compiler.
    try
    {
      MIR_LOG_EVENT_HEADER_START = "<!-- MIRLog size=".getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }


  /**
   * The parser counts these four bytes toward the header length but does not compare them.
   */
  public static final byte[] MIR_LOG_EVENT_HEADER_END;

  static
  {
    try
    {
      MIR_LOG_EVENT_HEADER_END = " -->".getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }


  /**
   * Width of the decimal size field between the two markers, space-padded by the writer.
   */
  public static final int MIR_LOG_EVENT_HEADER_SIZE_LEN = 8;

  /**
   * 17 + 8 + 4 = 29 bytes; when the buffer reaches this size the header is complete.
   */
  private static final int MIR_LOG_EVENT_HEADER_TOTAL_LEN =
    MIR_LOG_EVENT_HEADER_START.length + MIR_LOG_EVENT_HEADER_SIZE_LEN +
    MIR_LOG_EVENT_HEADER_END.length;


    /*=============================================================*/
    /* Data Members                                                */
    /*=============================================================*/

  private ByteArrayOutputStream buffer         = new ByteArrayOutputStream(100 * 1024);
  /**
   * Header mode is also restored by reset, so the first byte of the stream and of every line or
   * message after it is tested against the marker.
   */
  private int                   state          = PROCESSING_HEADER;
  /**
   * Declared body length, built up digit by digit from the size field and zeroed by reset.
   */
  private int                   bytesToProcess = 0;
  /**
   * One parser per instance, reused for every XML body.
   */
  private DocumentBuilder       documentBuilder;


  /*=============================================================*/
  /* public methods                                              */
  /*=============================================================*/

  protected MimbLogOutputStream()
  {
      // A parser configuration failure is rethrown unchecked, so constructing a subclass fails
      // instead of yielding a stream that cannot parse bodies.
      try
      {
          documentBuilder = XmlUtil.getDocumentBuilder();
      }
      catch( ParserConfigurationException e )
      {
          throw new IllegalStateException(e);
      }
  }

  /**
   *  Closes the stream and flushes anything left in the buffer to get to the end of the
   *  stream
   */
  public void close()
    throws IOException
  {
    // One pass normally suffices, because in text mode the newline turns a non-empty buffer into
    // an event and reset empties it. Forcing text mode delivers a partial header or an incomplete
    // XML body as plain text rather than dropping it.
    while (buffer.size() > 0)
    {
      state = PROCESSING_TEXT;
      append(new byte[] { '\n' }, 0, 1);
    }
  }

  public void write(byte[] b,
                    int   off,
                    int   len)
    throws IOException
  {
    append(b, off, len);
  }


  public void write(byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }


  public void write(int b)
    throws IOException
  {
    byte[] bw = new byte[1];

    // Only the low eight bits are kept, as the OutputStream.write(int) contract specifies.
    bw[0] = (byte) b;

    write(bw);
  }


  /*=============================================================*/
  /* protected abstracts                                         */
  /*=============================================================*/

  protected abstract void processEvent(LogEvent p_event);


  /*=============================================================*/
  /* private methods                                             */
  /*=============================================================*/

  private void append(byte[] data,
                      int    off,
                      int    len)
    throws UnsupportedEncodingException
  {
    // Stops at len or at the end of the array, whichever comes first, so an oversized len never
    // indexes past data.
    for (int i = 0; i < len && (i + off) < data.length; i++)
    {
      byte cByte = data[i + off];

      if (state == PROCESSING_HEADER)
      {
        // Past the 17 marker bytes any byte is accepted, so the size digits and the end marker are
        // not compared; before that each byte must equal the marker byte at the current position.
        if ((buffer.size() >= MIR_LOG_EVENT_HEADER_START.length)
            || (cByte == MIR_LOG_EVENT_HEADER_START[buffer.size()]))
        {
          buffer.write(cByte);

          // Digits are read while the buffer holds 18 to 25 bytes, the eight size bytes. Spaces are
          // skipped. For example, "512     " gives 512.
          if ((buffer.size() > MIR_LOG_EVENT_HEADER_START.length) &&
              (buffer.size() <= (MIR_LOG_EVENT_HEADER_START.length + MIR_LOG_EVENT_HEADER_SIZE_LEN)))
          {
            // Any non-digit byte in the field is ignored without resetting the count, so "1x2"
            // would give 12.
            int digitValue = (cByte - '0');

            if (digitValue >= 0 && digitValue <= 9)
            {
              bytesToProcess *= 10;
              bytesToProcess += digitValue;
            }
          }
          else if (buffer.size() == MIR_LOG_EVENT_HEADER_TOTAL_LEN)
          {
            // Clearing the buffer lets the body byte count start from zero.
            buffer.reset();
            state = PROCESSING_XML;
            // the last header byte is not part of the XML body
            continue;
          }
        }
        else
        {
          // The bytes already matched stay in the buffer and this byte falls through to the text
          // branch below, so a line such as "<!-- note" is kept whole as text.
          state = PROCESSING_TEXT;
        }
      }

      if (state == PROCESSING_TEXT)
      {
        // A newline on an empty buffer, as in a blank line, produces no event but still resets to
        // header mode.
        if (cByte == '\n')
        {
          if (buffer.size() > 0)
          {
            LogEvent event = new LogEvent();


            event.setText(buffer.toString("UTF-8"));

            processEvent(event);
          }

          // Back in header mode, the next line may start a message.
          reset();
        }
        else if (cByte == '\r')
        {
          // ignore carriage returns (used in windows text files)
        }
        else
        {
          buffer.write(cByte);
        }
      }
      else
      //--- PROCESSING_XML ---
      if (state == PROCESSING_XML)
      {
        buffer.write(cByte);

        // For "size=512" the 512th body byte triggers parsing.
        if (buffer.size() == bytesToProcess)
        {
          LogEvent e = new LogEvent();

          // If the body is not well-formed XML or a field fails to parse, the raw body becomes the
          // event text instead.
          if ( !deserializeLogEvent(e, buffer.toByteArray(), 0, buffer.size()) )
          {
            e.setText(buffer.toString("UTF-8"));
          }

          processEvent(e);

          reset();
        }
      }
    }
  }


  private void reset()
  {
    state = PROCESSING_HEADER;
    bytesToProcess = 0;
    buffer.reset();
  }


/**
 * Any exception, including a bad timestamp, makes it return false, but attributes already copied
 * into p_entry stay there.
 */
private boolean deserializeLogEvent( LogEvent p_entry, byte[] data, int off, int len )
{
    try
    {
        Document doc = documentBuilder.parse( new ByteArrayInputStream( data, off, len ) );
        Element el = doc.getDocumentElement();

        if (el == null)
        {
            return false;
        }

        p_entry.setThreadId( el.getAttribute( "threadId" ) );
        p_entry.setCode( el.getAttribute( "code" ) );
        // The type attribute holds the level as text and is mapped to a level id through
        // MessageLiteral.MessageLevel.
        p_entry.setLevel( MessageLiteral.MessageLevel.getId( el.getAttribute( "type" ) ) );

        // Copied only when present, matching the writer, which omits the attribute when the trace
        // is null.
        if (el.hasAttribute( "stackTrace" ) )
        {
            p_entry.setStackTrace( el.getAttribute( "stackTrace" ) );
        }

        String val = el.getAttribute( "timestamp" );

        // An empty or missing timestamp leaves the event time as it was.
        if ( val != null && val.length() > 0 )
        {
            p_entry.setTime( DateUtil.parseUtcDate( val ).getTime() );
        }

        p_entry.setText( XmlUtil.getElementValue( el ) );

        return true;
    }
    catch( Exception e )
    {
        return false;
    }
}


}
