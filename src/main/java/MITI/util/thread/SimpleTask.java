package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.concurrent.Callable;

/**
 * Base class for simple tasks, i.e. tasks that don't depend on any other tasks and threads. 
 */
public abstract class SimpleTask implements Callable<Boolean>{

  protected Exception exception;
  protected Boolean success;
  
  protected MIRLogger logger = null;
  
  public SimpleTask() {
    // A task counts as successful until internalCall says otherwise or throws.
    this.success = true;
  }
  
  public boolean isSuccessful() {
    return this.success;
  }
  
  public Exception getException() {
    return this.exception;
  }

  /**
   * Any specific task code is executed here.
   */
  protected abstract Boolean internalCall() throws Exception;
  
  /**
   * If true, then <tt>info</tt> messages would be used for process status, <tt>warnings</tt> otherwise
   */
  protected boolean useInfoForStatus() {
    return false;
  }
  
  /**
   * Usual caller of <tt>internalCall</tt>.
   */
  @Override
  public Boolean call() {

    // Taken on the executing thread, so a timer thread gets the logger installed for it.
    this.logger = MIRLogger.getLogger();

    try {
      this.success = this.internalCall();
    }
    catch (Exception e) {
      // The exception is kept for getException instead of being rethrown.
      this.success = false;
      this.exception = e;
    }
    // Buffered output is only pushed out when this thread has a buffering logger.
    if (this.logger instanceof SimpleThreadLogger) {
      ((SimpleThreadLogger)this.logger).flush(this.useInfoForStatus());
    }
    
    return this.success;
  }
}
