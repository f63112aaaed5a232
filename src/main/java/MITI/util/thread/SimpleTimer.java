/*
 * Runs SimpleTask objects on the timer's thread, with the logger captured at construction
 * installed for each run and cleared afterwards, even if the task throws.
 */
package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleTimer extends Timer {
  
  // this logger is required to display logged text asynchronously in future 
  private MIRLogger mainLogger;

  public SimpleTimer(String name) {
    super(name);
    this.mainLogger = MIRLogger.getLogger();
  }

  public void scheduleOnce(SimpleTask task) {
    TimerTask timerTask = new TimerTask() {
      
      @Override
      public void run() {
        
        MIRLogger.setLogger(mainLogger);
        try {  
          task.call();
        }
        finally {
          MIRLogger.clear();
        }
      }
    };
    this.schedule(timerTask, 0);
  }
  
  public void schedule(SimpleTask task, int seconds) {
    TimerTask timerTask = new TimerTask() {
      
      @Override
      public void run() {
        
        MIRLogger.setLogger(mainLogger);
        try {  
          task.call();
        }
        finally {
          MIRLogger.clear();
        }
      }
    };
    // The first run has no delay and the period is in milliseconds: with seconds 5 the task runs
    // at once, then every 5000 ms; Timer rejects a period of zero.
    this.schedule(timerTask, 0, seconds*1000);
  }
  
  public void close() {
    this.cancel();
  }
  
}
