/*
 * Checks that MimbLogOutputStream turns bytes back into LogEvents. Events written by
 * XmlLogEventHandler must come back with every field equal. A stream mixing plain text lines, a
 * real message, a fake header, a sized non-XML block, a sized XML block and an unterminated tail
 * must give the same event texts. This holds whether the bytes arrive in one write or one byte at
 * a time.
 */
package MITI.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import MITI.server.services.common.LogEvent;
import MITI.util.text.MessageLiteral.MessageLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LogStreamTest {

  /**
   * Captures each parsed event instead of handling it further.
   */
  private static class Collector extends MimbLogOutputStream {
    final List<LogEvent> events = new ArrayList<>();

    @Override
    protected void processEvent(LogEvent event) {
      this.events.add(event);
    }

    List<String> texts() {
      List<String> texts = new ArrayList<>();
      for (LogEvent event : this.events) {
        texts.add(event.getText());
      }
      return texts;
    }
  }

  private static LogEvent event(String text, MessageLevel level, String stackTrace) {
    LogEvent event = new LogEvent();
    event.setText(text);
    event.setThreadId("worker-1");
    event.setCode("MITI_" + level);
    event.setLevel(level.ordinal());
    event.setStackTrace(stackTrace);
    // A fixed time with a nonzero millisecond part (123) checks that milliseconds survive the
    // stream.
    event.setTime(1765546808123L);
    return event;
  }

  @Test
  public void loggedEventsComeOutOfTheStreamEqual() throws IOException {
    LogEvent[] sent = {
        event("a < b & \"c\" 'd' \u00e9\u20ac", MessageLevel.ERROR, "at a.B(B.java:1)\n\tat c.D(D.java:2)\r\nend"),
        event("plain", MessageLevel.STATUS, null)};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MIRLogger logger = new MIRLogger(new XmlLogEventHandler(bytes));
    for (LogEvent event : sent) {
      logger.log(event);
    }

    Collector out = new Collector();
    // All messages arrive in a single write.
    out.write(bytes.toByteArray());
    assertEquals(sent.length, out.events.size());
    for (int i = 0; i < sent.length; i++) {
      LogEvent got = out.events.get(i);
      assertEquals(sent[i].getText(), got.getText());
      assertEquals(sent[i].getThreadId(), got.getThreadId());
      assertEquals(sent[i].getCode(), got.getCode());
      assertEquals(sent[i].getLevel(), got.getLevel());
      assertEquals(sent[i].getTime(), got.getTime());
      assertEquals(sent[i].getStackTrace(), got.getStackTrace());
    }
    assertNull(out.events.get(1).getStackTrace());
  }

  @Test
  public void textLinesAndMessagesMixInAnyChunks() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The CRLF line gives "first line"; the empty line after it gives no event.
    bytes.write("first line\r\n\n".getBytes(StandardCharsets.UTF_8));
    XmlLogEventHandler.writeLogEventXml(event("message", MessageLevel.INFO, null), bytes);
    // Starts like a header but isn't one, so the line comes out as text.
    bytes.write("<!-- not a header\n".getBytes(StandardCharsets.UTF_8));
    // The size field is eight characters wide, here 7 padded with spaces. "not xml" is exactly 7
    // bytes and is not XML, so it comes out as its text.
    bytes.write("<!-- MIRLog size=7        -->not xml".getBytes(StandardCharsets.UTF_8));
    // the eighth size byte is a digit
    bytes.write("<!-- MIRLog size=00000012 --><a>eight</a>".getBytes(StandardCharsets.UTF_8));
    // Has no line end, so it comes out only when the stream is closed.
    bytes.write("partial".getBytes(StandardCharsets.UTF_8));
    List<String> expected = Arrays.asList("first line", "message", "<!-- not a header", "not xml", "eight", "partial");

    Collector whole = new Collector();
    whole.write(bytes.toByteArray());
    whole.close();
    assertEquals(expected, whole.texts());

    Collector byByte = new Collector();
    // Feeding one byte per write must give the same events, so the parser keeps its state across
    // writes.
    for (byte b : bytes.toByteArray()) {
      byByte.write(b);
    }
    byByte.close();
    assertEquals(expected, byByte.texts());
  }
}
