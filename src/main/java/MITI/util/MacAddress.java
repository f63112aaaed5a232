/*
 * Lists this machine's network interfaces that have a six-byte hardware address, formats each
 * address as lowercase colon-separated hex, and tags it with a vendor label when its leading
 * octets match a known virtual-machine prefix. The list is built on first use and cached in a
 * sorted set, which all three public lookups share. Untagged entries sort first, so the plain
 * lookup prefers an untagged adapter.
 */
package MITI.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class MacAddress implements Comparable<MacAddress> {

   /**
    * Keys are lowercase prefixes of three octets (eight characters) or, in one case, two octets
    * (five characters), in the same format the constructor builds.
    */
   private final static HashMap<String, String> vmMacs = new HashMap<>();
   static {
      vmMacs.put("00:50:56", "VMware");
      vmMacs.put("00:0c:29", "VMware");
      vmMacs.put("00:05:69", "VMware");
      vmMacs.put("00:03:ff", "Microsoft");
      vmMacs.put("00:1c:42", "Parallels");
      vmMacs.put("00:0f:4b", "VirtualIron");
      vmMacs.put("00:16:3e", "Xen");
      vmMacs.put("02:42", "Docker");
      vmMacs.put("08:00:27", "VirtualBox");
      vmMacs.put("0a:00:27", "VirtualBox");
   }

   /**
    * Returns the first entry in set order that was up when the cache was filled, or null when
    * there is none.
    */
   public static String getMacAddress() {
      for (MacAddress mac : getMacAddresses()) {
         if (mac.isUp) {
            return mac.get();
      }
   }
      return null;
   }

   public static String getMacAddress(final String intf) {
      for (MacAddress mac : getMacAddresses()) {
         if (mac.name.equals(intf) || intf.equals(mac.displayName)) {
            return mac.get();
         }
      }
      return null;
   }

   public static List<String> getMacAddresses(final boolean upOnly) {
      final List<String> ret = new ArrayList<>();
      for (MacAddress mac : getMacAddresses()) {
         if (!upOnly || mac.isUp) {
            ret.add(mac.get());
         }
      }
      return ret;
   }

   private String name;
   private String displayName;
   private String address;
   private String virtual;
   private boolean isUp;

   private MacAddress(final NetworkInterface ni) throws SocketException {
      this.name = ni.getName();
      this.displayName = ni.getDisplayName();
      this.isUp = ni.isUp();

      final byte[] macBytes = ni.getHardwareAddress();
      if (macBytes != null && macBytes.length == 6) {
         final StringBuilder mac = new StringBuilder();
         for (int i = 0; i < macBytes.length; i++) {
            if (i != 0) { mac.append(":"); }
            // Formatting a byte with %02x gives two unsigned hex digits, so -1 becomes ff and 10
            // becomes 0a.
            mac.append(String.format("%02x", macBytes[i]));
         }
         this.address = mac.toString();

         // The three-octet prefix is tried first, then two octets: for 02:42:ac:11:00:02 the key
         // 02:42:ac is absent, so 02:42 is looked up.
         this.virtual = vmMacs.get(this.address.substring(0, 8));
         if (this.virtual == null) {
            this.virtual = vmMacs.get(this.address.substring(0, 5));
         }
      }
   }

   private String get() {
      return this.address + (this.virtual != null ? "(" + this.virtual + "?)" : "");
   }

   @Override
   public int compareTo(final MacAddress other) {
      // Untagged addresses come first, then ordering is by address text; equal address and tag
      // compare as equal, so the set keeps one entry.
      if (this.virtual == null && other.virtual != null) { return -1; }
      if (this.virtual != null && other.virtual == null) { return 1; }

      return this.address.compareTo(other.address);
   }

   /**
    * Filled once and never refreshed, so up states and interfaces that change later are not seen.
    */
   private static TreeSet<MacAddress> addresses = null;

   private static synchronized TreeSet<MacAddress> getMacAddresses()  {

      if (addresses == null) {
         addresses = new TreeSet<MacAddress>();

         Enumeration<NetworkInterface> networks = null;
         try {
            networks = NetworkInterface.getNetworkInterfaces();
         } catch (SocketException e) {
            networks = Collections.emptyEnumeration();
         }

         while (networks.hasMoreElements()) {
         try {
            NetworkInterface network = networks.nextElement();
            // Loopback, point-to-point and sub-interfaces are left out, as is any interface
            // without a six-byte address; one that throws while being read is skipped.
            if (!network.isLoopback() && !network.isPointToPoint() &&
                !network.isVirtual() && new MacAddress(network).address != null) {
               addresses.add(new MacAddress(network));
            }
         } catch (SocketException e) {
            /* ignore, keep looping */
         }
         }
      }

      return addresses;
   }
}
