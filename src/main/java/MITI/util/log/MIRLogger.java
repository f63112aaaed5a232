package MITI.util.log;

import MITI.server.services.common.LogEvent;

/**
 * Hands log events to its handler. Each thread may have its own logger; a thread without one
 * logs through a process-wide default that writes XML messages to System.out.
 */
public class MIRLogger {

  /**
   * Shared by every thread that has no logger of its own.
   */
  private static final MIRLogger defaultLogger = new MIRLogger(new XmlLogEventHandler(System.out));

  /**
   * Per thread, so setLogger on one thread does not affect others.
   */
  private static final ThreadLocal<MIRLogger> threadLogger = new ThreadLocal<>();

  private LogEventHandler handler;

  public MIRLogger(LogEventHandler handler) {
    this.handler = handler;
  }

  public void log(LogEvent event) {
    this.handler.log(event);
  }

  public static MIRLogger getLogger() {
    MIRLogger logger = threadLogger.get();
    return (logger != null) ? logger : defaultLogger;
  }

  public static void setLogger(MIRLogger logger) {
    threadLogger.set(logger);
  }

  public static void clear() {
    // The thread falls back to the default logger. On reused threads this keeps a logger from
    // carrying over.
    threadLogger.remove();
  }
}
