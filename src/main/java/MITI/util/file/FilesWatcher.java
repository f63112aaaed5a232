/*
 * Watches a directory, optionally with its subdirectories, or a single file through its parent
 * directory, and passes each batch of changed files to the subclass through updateFiles. start
 * registers directories with a WatchService and submits one task to a one-thread pool that blocks
 * for events, drains every ready key, collects affected files into a set and reports them. stop
 * cancels the keys and closes the service and the pool. The key-to-directory map is also written
 * from the watcher thread when new subdirectories appear, so it is a ConcurrentHashMap.
 */
package MITI.util.file;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import MITI.util.thread.SimpleTask;
import MITI.util.thread.SimpleThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FilesWatcher
{
   private File             rootDir;
   private boolean          isFile;
   private boolean          isRecursive;

   private WatchService           watcher;
   private Map<WatchKey,Path>     watchDirs;
   private SimpleThreadPool       pool;



   /**
    * A path that is not a directory, including one that does not exist yet, is treated as a single
    * file, and recursion is turned off for it.
    */
   protected FilesWatcher(final File file, final boolean recursive) {
      this.isFile = !file.isDirectory();
      this.rootDir = file;
      this.isRecursive = recursive && !this.isFile;
   }

   public void start() {

      // Calling start again while watching does nothing.
      if (this.watcher == null) {
         try {
            this.watcher = FileSystems.getDefault().newWatchService();
            this.watchDirs = new ConcurrentHashMap<>();

            // A bare file name has no parent in its path, so its folder is the working folder.
            File watchedDir = (rootDir.getParentFile() != null) ? rootDir.getParentFile() : rootDir.getAbsoluteFile().getParentFile();
            this.register((this.isFile ? watchedDir : rootDir), this.isRecursive);

            pool = new SimpleThreadPool("FilesWatcher", 1, true);
            pool.submit(new SimpleTask(){
               @SuppressWarnings("unchecked")
               @Override
               protected Boolean internalCall() throws Exception {
                  while(true) {
                     Set<File> files = new HashSet<File>();
                     try {
                        WatchKey key = watcher.take();
                        // After one blocking take, poll drains other keys that are already
                        // signalled without waiting, so they all fall into one batch and one
                        // updateFiles call.
                        while(key != null){
                           Path parentDir = watchDirs.get(key);
                           if(parentDir != null){
                              // The pause lets further events from the same burst of writes gather
                              // on this key before they are read.
                              Thread.sleep(1000);

                              //iterate all events and collect the files that are watched
                              List<WatchEvent<?>> events = key.pollEvents();
                              for (WatchEvent<?> event : events) {
                                 Kind<?> kind = event.kind();
                                 // An overflow carries no file: the events it stands for are lost.
                                 if (kind == StandardWatchEventKinds.OVERFLOW) {
                                    continue;
                                 }
                                 File resolvedFile = parentDir.resolve(((WatchEvent<Path>) event).context()).toFile();

                                 // In single-file mode only events whose name equals the watched
                                 // file's name are kept; the set merges repeated events for one
                                 // file.
                                 if ((!FilesWatcher.this.isFile) || FilesWatcher.this.rootDir.getName().equals(resolvedFile.getName())) {
                                    files.add(resolvedFile);
                                 }

                                 // Subdirectories are registered as they appear, so their contents
                                 // get watched too. One that is gone or unreadable by then is skipped.
                                 if(kind == StandardWatchEventKinds.ENTRY_CREATE && resolvedFile.isDirectory() && FilesWatcher.this.isRecursive){
                                    try {
                                       register(resolvedFile, FilesWatcher.this.isRecursive);
                                    } catch (IOException e) {
                                    }
                                 }
                              }
                           }
                           // A key must be reset to report again; false means the directory can no
                           // longer be watched, so its mapping is dropped.
                           if(!key.reset()){
                              watchDirs.remove(key);
                           }
                           key = watcher.poll();
                        }

                        if (!files.isEmpty()){
                           updateFiles(files);
                        }
                     } catch (InterruptedException e) {
                        return true;
                     }
                  }
               }
            });
            pool.shutdown();
         } catch (IOException e) {
            System.err.println("Reloading profiles is not available");
            stop();
         }
      }
   }

   public void stop() {
      if (this.watchDirs != null) {
         for (WatchKey key : this.watchDirs.keySet()) {
            key.cancel();
         }
         this.watchDirs.clear();
      }
      if (this.watcher != null) {
         try {
            this.watcher.close();
            this.watcher = null;
         } catch (IOException e) {
         }
         if (pool != null) {
            this.pool.close();
            this.pool = null;
         }
      }
   }

   /**
    * Runs on the watcher thread, not the caller's, once per batch that holds at least one file.
    */
   protected abstract void updateFiles(Collection<File> files);

   /**
    * Each key maps to its directory because event names are relative and must be resolved to full
    * paths; the recursion skips any directory named .svn, in any letter case.
    */
   private void register(final File directory, final boolean recursive) throws IOException{
      Path path = directory.toPath();
      WatchKey key = path.register(this.watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
      this.watchDirs.put(key, path);

      if(recursive){
         for(File f : directory.listFiles()){
            if (f.isDirectory() && (!".svn".equalsIgnoreCase(f.getName()))){
               this.register(f, recursive);
            }
         }
      }
   }
}
