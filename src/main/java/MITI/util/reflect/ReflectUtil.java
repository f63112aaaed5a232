/*
 * Finds the classes in a base class's package and its subpackages that are assignable to it,
 * excluding the base itself. listSubclasses resolves the package folder through getUrlConnection,
 * which rewrites some URL schemes, then walks either jar entries or the directory tree. Each
 * ".class" name goes to asSubclass, which loads and initialises the class with the base's class
 * loader. Failures are swallowed and give an empty collection or a skipped class.
 */
package MITI.util.reflect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import sun.net.www.protocol.file.FileURLConnection;

public class ReflectUtil {
  
	/**
	 * Returns a connection for the resource as seen from cls, or null when the resource is not
	 * found or opening fails.
	 */
	public static URLConnection getUrlConnection(Class<?> cls, String resource) {
	  try {
      URL base = cls.getResource(resource);
      if (base==null) {
        return null;
      }

      String urlLocForm = base.toString();
      // A "wsjar:" URL loses its first two characters and becomes "jar:", e.g.
      // "wsjar:file:/a.jar!/p" turns into "jar:file:/a.jar!/p".
      if (urlLocForm.startsWith("wsjar:"))
        base = new URL(urlLocForm.substring(2));
      else if (urlLocForm.startsWith("war:")) {
        // Every "war:" becomes "jar:" and every "*" becomes "!", the jar entry separator.
        base = new URL(urlLocForm.replace("war:", "jar:").replace("*", "!"));
      }
      
      // Resolve bundle resources to their local URL
      else if (urlLocForm.startsWith("bundleresource:")){
        URLConnection conn = base.openConnection();
        // getLocalURL is looked up by reflection; if it is missing or fails, base keeps the
        // bundleresource URL and is opened as it is.
        try {
          base = (URL)conn.getClass().getMethod("getLocalURL").invoke(conn);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                 | NoSuchMethodException | SecurityException ignore) { }
      }

      URLConnection connection = base.openConnection();

      // Workaround for Tomcat-specific behaviour
      if ("org.apache.catalina.webresources.CachedResource$CachedResourceURLConnection".equals(connection.getClass().getName())){
        // Reopening from the connection's own URL means listSubclasses tests the type of that
        // connection rather than the cached wrapper.
        connection = connection.getURL().openConnection();
      }
      
      return connection;
    }
    catch (IOException e) {
      return null;
    }
  }

	public static <T> Collection<Class<? extends T>> listSubclasses(Class<T> base) {
	  Collection<Class<? extends T>> listSubclasses = new ArrayList<>();
    try {
      // For example, "MITI.util.reflect" becomes "MITI/util/reflect", which is looked up as the
      // absolute resource "/MITI/util/reflect".
      String name = base.getPackage().getName().replace('.', '/');
  
      // Parse resource descriptor and detect its type: jar file or local file
      URLConnection connection = ReflectUtil.getUrlConnection(base, "/"+name);    
      
      // A null connection, or one that is neither jar nor file based, leaves the result empty.
      if (connection instanceof JarURLConnection){
        listSubclasses.addAll (listSubclasses (base, name, ((JarURLConnection)connection).getJarFile()));
      } else if (connection instanceof FileURLConnection) {
        // Percent escapes such as "%20" or "%C3%A4" are decoded; a "+" stays as it is.
        listSubclasses.addAll (listSubclasses (base, name, new File(URLDecoder.decode(connection.getURL().getFile().replace("+","%2B"), StandardCharsets.UTF_8))));
      }
    } catch (IOException ignore) { }
  
    return listSubclasses;
	}

  private static <T> Collection<Class<? extends T>> listSubclasses(Class<T> base, String path, JarFile jar) {
    
    boolean isWar = jar.getName().endsWith(".war");
    
    List<Class<? extends T>> classes = new ArrayList<>();
    Enumeration<JarEntry> entries = jar.entries();
    try {
      while(entries.hasMoreElements()) {
        String name = entries.nextElement().getName();

        if (isWar) {
          // For example, "WEB-INF/classes/MITI/util/X.class" becomes "MITI/util/X.class", so it
          // matches the package path.
          name = name.replace("WEB-INF/classes/", "");
        }
      
        // This is a plain prefix test, so subpackage entries are included.
        if (name.startsWith(path) && name.endsWith(".class")) {
          Class<? extends T> subclass = asSubclass(name,base);
          if (subclass!=null) {
            classes.add(subclass);
          }
        }
      }
    } finally {
      // The jar is closed even when loading throws.
      try {jar.close();} catch (IOException ignore) { }
    }
    return classes;
  }
  
  private static <T> Collection<Class<? extends T>> listSubclasses(Class<T> base, String path, File file) {
    List<Class<? extends T>> classes = new ArrayList<>();

    for (File f : file.listFiles()) {
      if (f.isDirectory()) {
        classes.addAll (listSubclasses(base, path+"/"+f.getName(), f));
      } 
      else if (f.isFile() && f.getName().endsWith(".class")){
        Class<? extends T> subclass = asSubclass(path+"/"+f.getName(),base);
        if (subclass!=null) {
          classes.add(subclass);
        }
      }
    }
    return classes;
  }
  
  private static <T> Class<? extends T> asSubclass(String name, Class<T> base) {
    try {
      // Dropping the six characters of ".class" gives the binary name, e.g. "MITI/util/X.class"
      // becomes "MITI.util.X"; initialize=true runs its static initialisers.
      Class<? extends T> cls = Class.forName (name.substring(0,name.length()-6).replace('/','.'),true,base.getClassLoader())              
          .asSubclass(base);
      // base itself is excluded; classes not found, failing to link or initialise, or not
      // assignable to base also give null.
      return (cls==base)? null : cls;
    } catch (ClassNotFoundException | ClassCastException | LinkageError ignore) {
    }
      
    return null;
  }
}
