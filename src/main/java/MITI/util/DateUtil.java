/*
 * Converts between epoch milliseconds and UTC ISO 8601 text.
 */
package MITI.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;

/**
 * UTC dates in ISO 8601 with milliseconds, e.g. 2026-12-12T13:40:08.123Z.
 */
public class DateUtil {

  /**
   * appendInstant(3) always prints exactly three fraction digits, so 0 ms gives ...T00:00:00.000Z.
   */
  private static final DateTimeFormatter UTC_FORMAT = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

  public static String formatUtcDate(long time) {
    return UTC_FORMAT.format(Instant.ofEpochMilli(time));
  }

  public static Date parseUtcDate(String text) {
    // Instant.parse throws DateTimeParseException for text that is not an ISO instant.
    return Date.from(Instant.parse(text));
  }
}
