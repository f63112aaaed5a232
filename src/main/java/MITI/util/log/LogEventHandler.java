package MITI.util.log;

import MITI.server.services.common.LogEvent;

/**
 * Receives the events that a MIRLogger logs.
 */
public abstract class LogEventHandler {

  /**
   * Called by MIRLogger.log for every event, on the logging thread.
   */
  public abstract void log(LogEvent event);
}
