/*
 * Exercises FileUtil on a temporary folder. Text and byte files are written and read back, then
 * the tree is copied recursively, compared by content, moved and deleted. A clash where a file
 * meets a non-empty folder of the same name must make copy and move return false. isSubPath is
 * checked on whole path components, including ".." steps and null.
 */
package MITI.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copiesComparesMovesAndDeletesFolders() throws Exception {
    File src = tmp.newFolder("src");
    File text = new File(src, "sub/a.txt");
    text.getParentFile().mkdir();
    // Non-ASCII characters check that the UTF-8 round trip keeps multi-byte characters.
    FileUtil.writeContent(text, "h\u00e9llo\nw\u00f6rld", FileUtil.UTF8);
    assertEquals("h\u00e9llo\nw\u00f6rld", FileUtil.readContent(text, FileUtil.UTF8));
    // Includes (byte)255 so the top unsigned value is kept.
    byte[] bytes = {0, 1, 2, (byte)255};
    FileUtil.writeContent(new File(src, "b.bin"), bytes);
    assertArrayEquals(bytes, FileUtil.readContent(new File(src, "b.bin")));

    File dst = new File(tmp.getRoot(), "dst");
    assertTrue(FileUtil.copy(src, dst));
    File copy = new File(dst, "sub/a.txt");
    assertTrue(FileUtil.equals(text, copy));
    // same byte length, other content
    FileUtil.writeContent(copy, "hallo\nw\u00f6rld!", FileUtil.UTF8);
    // "héllo" is 6 UTF-8 bytes and "hallo" is 5; the added '!' makes the lengths equal, so equals
    // must compare the bytes.
    assertFalse(FileUtil.equals(text, copy));

    File moved = new File(tmp.getRoot(), "moved");
    assertTrue(FileUtil.move(dst, moved));
    assertFalse(dst.exists());
    assertArrayEquals(bytes, FileUtil.readContent(new File(moved, "b.bin")));

    // a file that meets a non-empty folder of its name in the destination cannot be copied
    new File(moved, "b.bin").delete();
    // Creates a folder b.bin with a child c, where src still has a plain file b.bin.
    new File(moved, "b.bin/c").mkdirs();
    assertFalse(FileUtil.copy(src, moved));
    assertFalse(FileUtil.move(src, moved));
    // The delete is recursive and returns true once src and its sub folder are gone.
    assertTrue(FileUtil.delete(src));
    assertFalse(src.exists());
  }

  @Test
  public void isSubPathMatchesWholeComponents() throws Exception {
    // Creates tmp/a/b.
    File parent = tmp.newFolder("a", "b");
    assertTrue(FileUtil.isSubPath(parent, "c/d"));
    // The parent's own path counts as inside it.
    assertTrue(FileUtil.isSubPath(parent, parent.getPath()));
    // "../bc" resolves to a/bc, which shares the text "b" with the end of a/b but is a different
    // component.
    assertFalse(FileUtil.isSubPath(parent, "../bc"));
    // c/../../x climbs above a/b to a/x, so it is outside.
    assertFalse(FileUtil.isSubPath(parent, "c/../../x"));
    assertFalse(FileUtil.isSubPath(parent, null));
  }
}
