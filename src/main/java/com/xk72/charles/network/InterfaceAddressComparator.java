package com.xk72.charles.network;

import com.xk72.charles.gui.lib.TableUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Comparator;

/**
 * Orders interface addresses by address length (shorter first), then by the
 * display name of their network interface.
 */
public final class InterfaceAddressComparator implements Comparator {
   public InterfaceAddressComparator() {
   }

   /**
    * Addresses with fewer bytes sort first, so a 4-byte IPv4 address precedes a 16-byte IPv6
    * address.
    */
   private static int compareAddresses(InetAddress inetAddress1, NetworkInterface networkInterface1,
         InetAddress inetAddress2, NetworkInterface networkInterface2) {
      // Compare IP address lengths
      byte[] address1 = inetAddress1.getAddress();
      byte[] address2 = inetAddress2.getAddress();
      if (address1.length < address2.length)
         return -1;
      if (address1.length > address2.length)
         return 1;

      // Compare interface names
      String name1 = networkInterface1.getDisplayName();
      String name2 = networkInterface2.getDisplayName();
      // Reference equality covers both names being null; otherwise a null name sorts after any
      // non-null name.
      if (name1 == name2)
         return 0;

      if (name1 == null)
         return 1;
      if (name2 == null)
         return -1;

      return name1.compareTo(name2);
   }

   /**
    * Takes two TableUtils entries, as TableUtils.listAddresses gives, or two NetworkAddress
    * entries, as NetworkAddress.getAddresses gives.
    */
   public final int compare(Object o1, Object o2) {
      if (o1 instanceof NetworkAddress) {
         NetworkAddress address1 = (NetworkAddress) o1, address2 = (NetworkAddress) o2;
         return compareAddresses(address1.getAddress(), address1.getNetworkInterface(), address2.getAddress(), address2.getNetworkInterface());
      }
      TableUtils address1 = (TableUtils) o1, address2 = (TableUtils) o2;
      return compareAddresses(address1.getAddress(), address1.getNetworkInterface(), address2.getAddress(), address2.getNetworkInterface());
   }
}
