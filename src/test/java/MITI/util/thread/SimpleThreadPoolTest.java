/*
 * Checks that tasks run by SimpleThreadPool and SimpleTimer send their log events to the logger
 * installed on the test thread, tagged with the worker thread's name, by buffering and counting
 * those events.
 */
package MITI.util.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MITI.server.services.common.LogEvent;
import MITI.util.log.BufferedLogEventHandler;
import MITI.util.log.MIRLogger;
import MITI.util.text.MessageLiteral.MessageLevel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SimpleThreadPoolTest {

  /**
   * Logs one INFO and one STATUS event per run, then counts the run and releases its latch before
   * any throw, so a failing run is still counted and awaited.
   */
  private static class LoggingTask extends SimpleTask {
    final boolean fails;
    final AtomicInteger runs = new AtomicInteger();
    final CountDownLatch done;
    String threadName;

    LoggingTask(boolean fails, int count) {
      this.fails = fails;
      this.done = new CountDownLatch(count);
    }

    @Override
    protected Boolean internalCall() throws Exception {
      this.threadName = Thread.currentThread().getName();
      for (MessageLevel level : new MessageLevel[] {MessageLevel.INFO, MessageLevel.STATUS}) {
        LogEvent event = new LogEvent();
        event.setText(level.name());
        event.setLevel(level.ordinal());
        this.logger.log(event);
      }
      this.runs.incrementAndGet();
      this.done.countDown();
      if (this.fails) {
        throw new IOException("broken");
      }
      return true;
    }

    /**
     * Returning true is what lets the tests expect every event, the STATUS one included, at INFO
     * level.
     */
    @Override
    protected boolean useInfoForStatus() {
      return true;
    }
  }

  /**
   * The logger is installed through a static call, so it is cleared to keep one test's handler
   * from collecting the next test's events.
   */
  @After
  public void clearLogger() {
    MIRLogger.clear();
  }

  @Test
  public void poolTasksLogToTheCreatingThreadsLogger() throws Exception {
    BufferedLogEventHandler main = new BufferedLogEventHandler();
    MIRLogger.setLogger(new MIRLogger(main));
    SimpleThreadPool pool = new SimpleThreadPool("Tasks", 1, true);
    LoggingTask ok = new LoggingTask(false, 1);
    LoggingTask failing = new LoggingTask(true, 1);
    // The future yields true for a normal run and false when internalCall throws.
    assertTrue(pool.submit(ok).get());
    assertFalse(pool.submit(failing).get());
    pool.close();

    assertTrue(ok.isSuccessful());
    assertFalse(failing.isSuccessful());
    assertEquals("broken", failing.getException().getMessage());
    assertEquals(4, main.getEvents().size());
    for (LogEvent event : main.getEvents()) {
      assertEquals(ok.threadName, event.getThreadId());
      assertEquals(MessageLevel.INFO.ordinal(), event.getLevel());
    }
    assertEquals("STATUS", main.getEvents().get(1).getText());
  }

  @Test
  public void timerRunsTasksOnceAndRepeatedlyUntilClosed() throws Exception {
    BufferedLogEventHandler main = new BufferedLogEventHandler();
    MIRLogger.setLogger(new MIRLogger(main));
    SimpleTimer timer = new SimpleTimer("Timer");
    LoggingTask once = new LoggingTask(false, 1);
    LoggingTask repeated = new LoggingTask(false, 3);
    timer.scheduleOnce(once);
    timer.schedule(repeated, 1);
    assertTrue(once.done.await(10, TimeUnit.SECONDS));
    assertTrue(repeated.done.await(10, TimeUnit.SECONDS));
    timer.close();
    // The short pause lets a run already in progress at close finish before sampling; the longer
    // one then shows no run started after close.
    Thread.sleep(300);
    int runs = repeated.runs.get();
    Thread.sleep(1500);
    assertEquals(runs, repeated.runs.get());
    assertEquals(1, once.runs.get());
    // Each run logs two events: with once's single run and, say, 3 repeated runs, this is 2 * 4 =
    // 8.
    assertEquals(2 * (1 + runs), main.getEvents().size());
  }
}
