/*
 * Checks that ReflectUtil.listSubclasses finds the concrete CommandLineOption subclasses. It does
 * so from the test class path, and also through a fresh class loader over a jar and over a copied
 * classes folder whose name needs URL escaping. Every class found must come from the same loader
 * as the base class.
 */
package MITI.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MITI.util.cmd.CommandLineOption;
import MITI.util.file.FileUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.spi.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReflectUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The three subclasses of CommandLineOption in main code; the abstract base itself is not
   * expected.
   */
  private static final Set<String> OPTIONS =
      new TreeSet<>(Set.of("MITI.util.cmd.FlagOption", "MITI.util.cmd.HelpOption", "MITI.util.cmd.Option"));

  private static <T> Set<String> names(Collection<Class<? extends T>> classes, ClassLoader loader) {
    Set<String> names = new TreeSet<>();
    for (Class<?> cls : classes) {
      // Each listed class must be loaded by the loader given, not by another one.
      assertEquals(loader, cls.getClassLoader());
      names.add(cls.getName());
    }
    return names;
  }

  @Test
  public void listsSubclassesFromClassesFolderAndJar() throws Exception {
    assertEquals(OPTIONS, names(ReflectUtil.listSubclasses(CommandLineOption.class), CommandLineOption.class.getClassLoader()));

    File classes = new File(CommandLineOption.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File jar = new File(tmp.getRoot(), "classes.jar");
    // Builds the jar from the classes folder with the JDK jar tool, whose exit code must be 0.
    assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", classes.getPath(), "."));
    // and a classes folder whose path is percent-escaped in its URL
    File escaped = new File(tmp.getRoot(), "classes #2");
    assertTrue(FileUtil.copy(classes, escaped));
    for (File location : new File[] {jar, escaped}) {
      // A null parent stops delegation to the application class path, so the classes load only
      // from this location.
      try (URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, null)) {
        Class<?> base = loader.loadClass(CommandLineOption.class.getName());
        assertEquals(OPTIONS, names(ReflectUtil.listSubclasses(base), loader));
      }
    }
  }
}
