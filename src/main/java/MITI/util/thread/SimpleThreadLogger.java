/*
 * Buffers log events in its own handler and, on flush, forwards them to a main logger, tagged with
 * the current thread's name.
 */
package MITI.util.thread;

import MITI.server.services.common.LogEvent;
import MITI.util.log.BufferedLogEventHandler;
import MITI.util.log.MIRLogger;

public class SimpleThreadLogger extends MIRLogger {

  private MIRLogger mainLogger;
  private BufferedLogEventHandler handler;
  
  public SimpleThreadLogger(MIRLogger mainLogger) {
    this(mainLogger,new BufferedLogEventHandler());
  }
  
  protected SimpleThreadLogger(MIRLogger mainLogger, BufferedLogEventHandler handler) {
    super(handler);
    this.mainLogger = mainLogger;
    this.handler = handler;
  }

  public void flush(boolean statusIsInfoMsg) {
    
    String threadName = Thread.currentThread().getName();
    
    // Sequentially save logged messages from buffer to main/global logger.
    synchronized(mainLogger) {
      // Locking the main logger keeps one thread's batch together when several threads flush into
      // the same main logger.
      for (LogEvent p : handler.getEvents()) {        
        p.setThreadId(threadName);
        if (statusIsInfoMsg) {
          p.useInfoForStatus();
        }
        mainLogger.log(p);
      }  
      handler.clear();
    }

  }
  
}
