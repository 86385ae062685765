/*
 * Pairs each usable local IP address with the network interface it belongs to. getAddresses walks
 * every interface and every address on it, keeping those that are not wildcard, link-local,
 * loopback or multicast. getPrimary sorts that list with InterfaceAddressComparator and returns
 * the first entry, or null when none qualifies.
 */
package com.xk72.charles.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class NetworkAddress {
   private NetworkInterface networkInterface;
   private InetAddress address;

   private NetworkAddress(NetworkInterface networkInterface,
         InetAddress address) {
      this.networkInterface = networkInterface;
      this.address = address;
   }

   public final NetworkInterface getNetworkInterface() {
      return networkInterface;
   }

   public final InetAddress getAddress() {
      return address;
   }

   /**
    * The list can be empty when no address qualifies.
    */
   public static List<NetworkAddress> getAddresses() throws SocketException {
      List list = new ArrayList();
      Enumeration<NetworkInterface> interfaces = NetworkInterface
            .getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
         NetworkInterface networkInterface = interfaces.nextElement();
         Enumeration<InetAddress> addresses = networkInterface
               .getInetAddresses();
         while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (isUsable(address)) {
               list.add(new NetworkAddress(networkInterface, address));
            }
         }
      }
      return list;
   }

   public static NetworkAddress getPrimary() throws SocketException {
      List list = getAddresses();
      // The 4-byte IPv4 addresses sort before the 16-byte IPv6 ones, and interface display names
      // then break ties, so an IPv4 address on any usable interface wins over all IPv6 addresses.
      Collections.sort(list, new InterfaceAddressComparator());
      if (!list.isEmpty()) {
         return (NetworkAddress) list.get(0);
      }
      return null;
   }

   private static boolean isUsable(InetAddress address) {
      if (address.isAnyLocalAddress() || address.isLinkLocalAddress()
            || address.isLoopbackAddress() || address.isMulticastAddress()) {
         return false;
      }
      return true;
   }
}
