package MITI.server.services.common;

import MITI.util.text.MessageLiteral.MessageLevel;

/**
 * One logged message. The level is a MessageLevel id, INFO unless set, and the time is in
 * milliseconds, the creation time unless set.
 */
public class LogEvent {

  private String text;
  private String threadId;
  private String code;
  /**
   * Stored as an ordinal, so reordering the MessageLevel constants changes what stored ids mean.
   */
  private int    level = MessageLevel.INFO.ordinal();
  private String stackTrace;
  /**
   * Taken when the event is constructed, not when it is logged.
   */
  private long   time  = System.currentTimeMillis();

  public String getText() {
    return this.text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getThreadId() {
    return this.threadId;
  }

  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public String getCode() {
    return this.code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public int getLevel() {
    return this.level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getStackTrace() {
    return this.stackTrace;
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  public long getTime() {
    return this.time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  /**
   * Turns a STATUS event into an INFO one.
   */
  public void useInfoForStatus() {
    // Other levels, ERROR and WARNING included, are left as they are.
    if (this.level == MessageLevel.STATUS.ordinal()) {
      this.level = MessageLevel.INFO.ordinal();
    }
  }
}
