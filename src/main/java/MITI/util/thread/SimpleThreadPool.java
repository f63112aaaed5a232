package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of threads named after the pool. Each worker logs through a SimpleThreadLogger on
 * the logger of the thread that made the pool, so what a SimpleTask logs reaches that logger when
 * the task ends.
 */
public class SimpleThreadPool extends ThreadPoolExecutor {

  public SimpleThreadPool(String name, int threads, boolean daemon) {
    // The logger is captured here, on the constructing thread, not on the threads that submit
    // tasks.
    super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
          workerFactory(name, daemon, MIRLogger.getLogger()));
  }

  private static ThreadFactory workerFactory(String name, boolean daemon, MIRLogger logger) {
    // One counter per pool, so threads are named name-1, name-2, and so on.
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(() -> {
        // Set inside the new thread, since the logger is a ThreadLocal and setting it in the
        // factory would set the creator's.
        MIRLogger.setLogger(new SimpleThreadLogger(logger));
        runnable.run();
      }, name + "-" + count.incrementAndGet());
      thread.setDaemon(daemon);
      return thread;
    };
  }

  /**
   * Stops the running tasks by interrupting them; queued ones are dropped.
   */
  public void close() {
    // Returns without waiting for tasks to stop, and discards the list of unstarted tasks.
    this.shutdownNow();
  }
}
