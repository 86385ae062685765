package com.xk72.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link TcpSocket} that, when connecting fails with "No route to host", retries the connection
 * bound to each usable local address.
 */
public class LocalBindingSocket extends TcpSocket {

    /**
     * 300 * 1000 ms is five minutes per connect attempt, so a full fallback scan can take minutes
     * per address.
     */
    private static final int CONNECT_TIMEOUT_MS = 300*1000;

    /**
     * We remember the best known address to start checking first. The remembered address may not
     * always be present in the system, but in that case we fall back to the complete list of addresses.
     */
    private static volatile InetAddress boundLocalAddress = null;

    /**
     * Only a "No route to host" failure to a usable IPv6 remote triggers the fallback; every other
     * failure is rethrown at once.
     */
    public LocalBindingSocket(InetAddress remoteAddress, int remotePort) throws IOException {
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(remoteAddress, remotePort);

        try {
            connectWithTimeout(remoteSocketAddress);
        }
        catch (ConnectException e) {
            // Matches the exception message text exactly, so a differently worded message skips
            // the fallback.
            if ("No route to host".equals(e.getMessage()) &&
                    isUsableAddress(remoteSocketAddress.getAddress()) && canReset()) {

                // Read once into a local because another thread may change the shared volatile
                // field meanwhile.
                InetAddress rememberedAddress = boundLocalAddress;
                if (rememberedAddress!=null) {
                    // when having remembered a bound address, check that first
                    try {
                        // Reset before each bind, because the failed attempt left the socket
                        // unusable for a new bind.
                        reset();
                        bind(new InetSocketAddress(rememberedAddress, 0));
                        connectWithTimeout(remoteSocketAddress);
                        // Success through the remembered address leaves it remembered as is.
                        return;
                    }
                    catch (IOException e1) {
                        // keep going
                    }
                }

                // find all local addresses that can potentially contact the address, and try them
                for (InetAddress localAddress : listUsableAddresses()) {
                    // Addresses are tried in interface enumeration order; the first that connects
                    // wins.
                    try {
                        reset();
                        bind(new InetSocketAddress(localAddress, 0));
                        connectWithTimeout(remoteSocketAddress);
                        // Remembered across all instances so the next failing connect tries this
                        // address first.
                        boundLocalAddress = localAddress;
                        return;
                    }
                    catch (IOException ex) {
                        // keep going
                    }
                }
            }

            // When no retry succeeds, the original exception is thrown rather than the last
            // retry's.
            throw e;
        }
    }

    /**
     * Collects non-wildcard, non-link-local, non-loopback, non-multicast IPv6 addresses from every
     * interface; may be empty.
     */
    private static List<InetAddress> listUsableAddresses() throws SocketException {
        List<InetAddress> result = new LinkedList<InetAddress>();

        for (Enumeration<NetworkInterface> itt = NetworkInterface.getNetworkInterfaces(); itt.hasMoreElements(); ) {
            NetworkInterface networkInterface = itt.nextElement();
            for (Enumeration<InetAddress> itt2 = networkInterface.getInetAddresses(); itt2.hasMoreElements(); ) {
                InetAddress address = itt2.nextElement();
                if (isUsableAddress(address)) {
                    result.add(address);
                }
            }
        }

        return result;
    }

    /**
     * An address of 16 bytes is IPv6; 4-byte IPv4 addresses never qualify.
     */
    private static boolean isUsableAddress(InetAddress address) {
        return !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress()
                && !address.isLoopbackAddress() 
                && !address.isMulticastAddress()
                && address.getAddress().length==16; // IPv6 addresses only
    }

    private LocalBindingSocket(String remoteHost, int remotePort) throws IOException {
        connectWithTimeout(new InetSocketAddress(remoteHost, remotePort));
    }

    /**
     * Disables Nagle only after a successful connect; a failed connect leaves it unset.
     */
    private void connectWithTimeout(InetSocketAddress remoteSocketAddress) throws IOException {
        connect(remoteSocketAddress, CONNECT_TIMEOUT_MS);
        setTcpNoDelay(true);
    }

}
