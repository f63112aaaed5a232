/*
 * Drives FilesWatcher through a test subclass that queues each changed file reported to
 * updateFiles. A recursive folder watch must report a new file and keep working after an event
 * burst. It must also report a new subfolder and then files inside it. A single-file watch must
 * report only that file, and a bare relative name must start and stop.
 */
package MITI.util.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesWatcherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static class Collector extends FilesWatcher {
    final LinkedBlockingQueue<File> files = new LinkedBlockingQueue<>();
    /**
     * Set on the watcher's thread and read on the test thread, hence volatile.
     */
    volatile Thread thread;

    Collector(File file, boolean recursive) {
      super(file, recursive);
    }

    @Override
    protected void updateFiles(Collection<File> changed) {
      // Records the calling thread so stopAndJoin can wait for that thread to end.
      this.thread = Thread.currentThread();
      this.files.addAll(changed);
    }

    void await(File file) throws InterruptedException {
      File got;
      do {
        // Each poll waits up to 10 s; other files are discarded until the wanted one arrives.
        got = this.files.poll(10, TimeUnit.SECONDS);
        assertNotNull("no update for " + file, got);
      } while (!got.equals(file));
    }

    void stopAndJoin() throws InterruptedException {
      stop();
      // Waits up to 5 s for the watcher thread to finish after stop.
      this.thread.join(5000);
      assertFalse(this.thread.isAlive());
    }
  }

  @Test
  public void watchesAFolderRecursivelyAndASingleFile() throws Exception {
    File dir = tmp.newFolder("watched");
    Collector folder = new Collector(dir, true);
    folder.start();
    File created = new File(dir, "a.txt");
    FileUtil.writeContent(created, new byte[] {1});
    folder.await(created);
    // more events at once than a key holds make it overflow, and watching goes on
    for (int i = 0; i < 600; i++) {
      FileUtil.writeContent(new File(dir, "burst" + i), new byte[] {0});
    }
    // Gives the watcher time to take in the burst before the next write.
    Thread.sleep(2000);
    File after = new File(dir, "after.txt");
    FileUtil.writeContent(after, new byte[] {5});
    folder.await(after);
    File sub = new File(dir, "sub");
    sub.mkdir();
    // The new subfolder is itself reported before any of its contents.
    folder.await(sub);
    File nested = new File(sub, "nested.txt");
    FileUtil.writeContent(nested, new byte[] {2});
    // Seeing this file shows the new subfolder was added to the recursive watch.
    folder.await(nested);
    folder.stopAndJoin();

    File neighbour = new File(dir, "neighbour.txt");
    Collector single = new Collector(created, false);
    single.start();
    FileUtil.writeContent(neighbour, new byte[] {3});
    FileUtil.writeContent(created, new byte[] {4});
    single.await(created);
    // No report of the neighbouring file may remain queued after the watched file's update.
    assertFalse(single.files.contains(neighbour));
    single.stopAndJoin();

    // a bare file name is watched in the working folder
    Collector relative = new Collector(new File("FilesWatcherTest.tmp"), false);
    relative.start();
    // stop is called right after start, without joining the thread.
    relative.stop();
  }
}
