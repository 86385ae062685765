package com.xk72.charles.network;

import com.xk72.charles.gui.lib.TableUtils;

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
   private static int compareAddresses(TableUtils addressData1,
         TableUtils addressData2) {
      // Compare IP address lengths
      byte[] address1 = addressData1.getAddress().getAddress();
      byte[] address2 = addressData2.getAddress().getAddress();
      if (address1.length < address2.length)
         return -1;
      if (address1.length > address2.length)
         return 1;

      // Compare interface names
      String name1 = addressData1.getNetworkInterface().getDisplayName();
      String name2 = addressData2.getNetworkInterface().getDisplayName();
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
    * Both arguments are cast to TableUtils, so other types throw ClassCastException.
    */
   public final int compare(Object o1, Object o2) {
      return compareAddresses((TableUtils) o1, (TableUtils) o2);
   }
}
