/*
 * Holds the host name, host id and MAC address strings that identify a machine; each stays null
 * until set.
 */
package MITI.server.services.common;

/**
 * Identifies the host a license is bound to.
 */
public class HostInfo {

  private String hostName;
  private String hostId;
  /**
   * May end with a label in parentheses, as in the test value 08:00:27:aa:bb:cc(VirtualBox?).
   */
  private String macAddress;

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getHostId() {
    return this.hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getMacAddress() {
    return this.macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }
}
