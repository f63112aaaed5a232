/*
 * Collects logged events in memory, in arrival order.
 */
package MITI.util.log;

import MITI.server.services.common.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the logged events in order until cleared.
 */
public class BufferedLogEventHandler extends LogEventHandler {

  private final List<LogEvent> events = new ArrayList<>();

  @Override
  public void log(LogEvent event) {
    this.events.add(event);
  }

  public List<LogEvent> getEvents() {
    // Returns the live list rather than a copy, so later log and clear calls show through it.
    return this.events;
  }

  public void clear() {
    this.events.clear();
  }
}
