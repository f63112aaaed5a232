/*
 * Static helpers for copying, comparing, reading, writing, deleting and moving files and directory
 * trees, plus path checks. Most report failure through a boolean or null result rather than an
 * exception. Both readContent overloads share one private whole-file read into a buffer, and both
 * writeContent overloads share one channel-write loop.
 */
package MITI.util.file;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtil {
   public final static Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Copies a tree depth-first, creating missing directories and overwriting existing files; at
    * the first failing entry it returns false and leaves what was already copied in place.
    */
   public static boolean copy(final File src, final File dst)
   {
      if (src.isDirectory()) {
         if (!dst.exists()) {
            dst.mkdir();
         }

         File[] list = src.listFiles();
         for (File f : list) {
            if (!FileUtil.copy(f, new File(dst, f.getName()))) {
               return false;
            }
         }
      } else {
         try {
            Files.copy(src.toPath(), dst.toPath(), REPLACE_EXISTING);
         } catch (IOException e) {
            return false;
         }
      }
      return true;
   }


   /**
    * Differing lengths settle the answer without opening either file; otherwise both are read in 8
    * KB chunks in step, and ByteBuffer.equals compares each chunk's bytes between position and
    * limit.
    */
   public static boolean equals(final File f1, final File f2) {
      if (f1.length() != f2.length()) {
         return false;
      }

      FileInputStream s1 = null;
      FileInputStream s2 = null;
      try {
         s1 = new FileInputStream(f1);
         s2 = new FileInputStream(f2);
         FileChannel c1 = s1.getChannel();
         FileChannel c2 = s2.getChannel();

         ByteBuffer b1 = ByteBuffer.allocateDirect(8 * 1024);
         ByteBuffer b2 = ByteBuffer.allocateDirect(8 * 1024);

         while (true) {
            b1.clear();
            int r1 = c1.read(b1);
            b1.flip();

            b2.clear();
            int r2 = c2.read(b2);
            b2.flip();

            // Both at end of file means every chunk matched; only one at end means one file ran
            // out first.
            if (r1 == -1 && r2 == -1)    return true;
            if (r1 == -1 || r2 == -1)    return false;

            if (!b1.equals(b2)) {
               return false;
            }
         }
      } catch(IOException e) {
         return false;
      } finally {
         try {
            if (s1 != null)    s1.close();
         } catch(IOException e) {
         }
         try {
            if (s2 != null)    s2.close();
         } catch(IOException e) {
         }
      }
   }


   public static String readContent(final File file, final Charset charset) {
      ByteBuffer bb = FileUtil.read(file);
      if (bb != null) {
         CharBuffer cb = charset.decode(bb);
         return cb.toString();
      }
      return null;
   }

   public static byte[] readContent(final File file) {
      ByteBuffer bb = FileUtil.read(file);
      if (bb != null) {
         // The buffer from read is direct, which usually has no accessible array, so its remaining
         // bytes are copied into a new one.
         if (bb.hasArray()) {
            return bb.array();
         }
         else {
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            return b;
         }
      }
      return null;
   }

   private static ByteBuffer read(final File file)
   {
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(file);

         FileChannel chan = fis.getChannel();
         // One byte more than the file size keeps the buffer from filling, so a read reaches end
         // of file and returns -1 rather than 0, which ends the loop: a 10-byte file gets an
         // 11-byte buffer.
         ByteBuffer buf = ByteBuffer.allocateDirect((int)chan.size() + 1);

         while (chan.read(buf) >= 0)
            ;
         buf.flip();

         return buf;
      } catch(IOException e) {
      } finally {
         try {
            if (fis != null)    fis.close();
         } catch(IOException e2) {
         }
      }
      return null;
   }

   public static void writeContent(final File file, final String content, final Charset charset) {
      ByteBuffer bb = charset.encode(content);
      FileUtil.write(file, bb);
   }

   public static void writeContent(final File file, final byte[] content){
      ByteBuffer bb = ByteBuffer.wrap(content);
      FileUtil.write(file, bb);
   }

   public static void write(final File file, final ByteBuffer bb) {
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(file);

         FileChannel chan = fos.getChannel();

         // A channel write may take only part of the buffer, so this repeats until nothing is
         // left; an IOException ends the write without reaching the caller.
         while (bb.hasRemaining()) {
            chan.write(bb);
         }
      } catch(IOException e) {
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Children go before their directory, since a non-empty directory cannot be removed; the first
    * failure stops it. A null or missing file counts as success.
    */
   public static boolean delete(final File file) {
      if (file != null && file.exists()) {
         if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
               if (!FileUtil.delete(f)) {
                  return false;
               }
            }
         }
         return file.delete();
      }
      return true;
   }


   /**
    * When the move throws, the content is copied instead and the source stays where it was.
    */
   public static boolean move(final File file, final File dest) {
      try {
         Files.move(file.toPath(), dest.toPath(), REPLACE_EXISTING);
      } catch (IOException e) {
         return FileUtil.copy(file, dest);
      }
      return true;
   }

   /**
    * A relative path is resolved against parent, and canonical paths collapse .. and links, so
    * with parent /data the path ../etc becomes /etc and gives false. Null input or an I/O error
    * also gives false.
    */
   public static boolean isSubPath(final File parent, final String filepath)
   {
      if (filepath != null) {
         File file = new File(filepath);
         if (!file.isAbsolute()) {
             file = new File(parent, filepath);
         }
         try {
            String parentPath = parent.getCanonicalPath();
            String path = file.getCanonicalPath();
            // match whole path components only, so "/a/bc" is not inside "/a/b"
            String prefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
            return path.equals(parentPath) || path.startsWith(prefix);
         }
         catch (IOException e) {
         }
      }
      return false;
   }

   /**
    * Falls back to the absolute path, which may still hold .. parts, when the canonical one cannot
    * be built.
    */
   public static String getCanonicalPath(final File file)
   {
      try {
         return file.getCanonicalPath();
      }
      catch (IOException ex) {
         return file.getAbsolutePath();
      }
   }
}
