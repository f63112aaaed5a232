/*
 * Checks MacAddress against the JDK's own interface list. Each plain Ethernet-style interface must
 * be listed under an address that starts with its six bytes in hex. The address must appear in the
 * full list, and in the up list exactly when the interface is up. The default address must be the
 * first up entry. Entries that carry a label must come after all the unlabelled ones.
 */
package MITI.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MacAddressTest {

  @Test
  public void listsTheMachinesInterfaces() throws Exception {
    List<String> all = MacAddress.getMacAddresses(false);
    List<String> up = MacAddress.getMacAddresses(true);
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      byte[] hw = ni.getHardwareAddress();
      // Only non-loopback, non-point-to-point, non-virtual interfaces with a 6-byte address are
      // checked.
      if (ni.isLoopback() || ni.isPointToPoint() || ni.isVirtual() || hw == null || hw.length != 6) {
        continue;
      }
      // Byte arguments to %02x print unsigned, so (byte)0xFF gives "ff".
      String address = String.format("%02x:%02x:%02x:%02x:%02x:%02x", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
      String listed = MacAddress.getMacAddress(ni.getName());
      // startsWith rather than equals, because a listed address may carry a label suffix.
      assertTrue(listed, listed.startsWith(address));
      assertTrue(all.contains(listed));
      assertEquals(ni.isUp(), up.contains(listed));
    }
    // With no interface up, the default address must be null.
    assertEquals(up.isEmpty() ? null : up.get(0), MacAddress.getMacAddress());
    assertNull(MacAddress.getMacAddress("no-such-interface"));

    // addresses with a known virtual-machine prefix come last
    boolean labelled = false;
    for (String address : all) {
      // Once a labelled entry is seen, every later entry must be labelled too.
      assertTrue(all.toString(), !labelled || address.endsWith("?)"));
      labelled = address.endsWith("?)");
    }
  }
}
