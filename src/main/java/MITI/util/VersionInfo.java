package MITI.util;

/**
 * The version of a jar, from its manifest's Implementation-Version.
 */
public class VersionInfo {

  private String versionString;

  /**
   * Reads the version of the jar that holds cls.
   */
  public static VersionInfo loadMitiJar(Class<?> cls) {
    VersionInfo info = new VersionInfo();
    // getImplementationVersion is null when the manifest lacks the attribute.
    info.versionString = cls.getPackage().getImplementationVersion();
    return info;
  }

  /**
   * Returns the version, or null when the class was not loaded from a jar that names one.
   */
  public String getVersionString() {
    return this.versionString;
  }
}
