package MITI.util.text;

/**
 * Message levels and their text, as written in log streams.
 */
public class MessageLiteral {

  /**
   * A level's id is its ordinal.
   */
  public enum MessageLevel {
    /**
     * Ids are ordinals, so this order must not change: ERROR 0, WARNING 1, INFO 2, STATUS 3.
     */
    ERROR, WARNING, INFO, STATUS;

    /**
     * Gives the id of the level named by text, INFO for an unknown or empty text.
     */
    public static int getId(String text) {
      for (MessageLevel level : values()) {
        // Matching is exact and case-sensitive. Null matches nothing.
        if (level.name().equals(text)) {
          return level.ordinal();
        }
      }
      return INFO.ordinal();
    }
  }

  public static String convertLevelToText(int id) {
    // An id outside 0..3 throws ArrayIndexOutOfBoundsException.
    return MessageLevel.values()[id].name();
  }
}
