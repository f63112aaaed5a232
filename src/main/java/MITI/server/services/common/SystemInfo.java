/*
 * Holds four free-text descriptions of the machine and its Java runtime, each null until set.
 * Values such as MachineInfo's getHardware, getSoftware, getEncoding and getJavaInfo results fit
 * here.
 */
package MITI.server.services.common;

/**
 * Describes the machine and Java runtime of the application server.
 */
public class SystemInfo {

  /**
   * For example "amd64, 4 processors", the shape MachineInfo.getHardware builds.
   */
  private String hardware;
  private String software;
  private String encoding;
  private String java;

  public String getHardware() {
    return this.hardware;
  }

  public void setHardware(String hardware) {
    this.hardware = hardware;
  }

  public String getSoftware() {
    return this.software;
  }

  public void setSoftware(String software) {
    this.software = software;
  }

  public String getEncoding() {
    return this.encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getJava() {
    return this.java;
  }

  public void setJava(String java) {
    this.java = java;
  }
}
