package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.nativesupport.NativeLibrary;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the process on this computer that made each request, as the "Client Process" connection
 * attribute. The name is found with netstat on Windows and lsof elsewhere, once per client
 * socket: later requests on a kept-alive connection reuse it.
 */
final class ClientProcessFilter extends ProxyAdapter implements CharlesToolFilter {
    /**
     * The cache holds at most 100 client sockets. The LinkedHashMap keeps insertion order, so
     * adding the 101st drops the socket that was stored first, even if it was read recently.
     */
    private static final int MAX_ENTRIES = 100;

    private final ClientProcessTool tool;

    /**
     * The wrapper makes each get and put atomic on its own. The get-then-put below is not atomic
     * as a pair, so two requests on the same socket may both run the lookup.
     */
    private final Map<String, String> processNames = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    });

    ClientProcessFilter(ClientProcessTool tool) {
        this.tool = tool;
    }

    /**
     * There is nothing to configure here. appliesTo reads the tool's configuration on each
     * request.
     */
    @Override
    public final void update(Configuration configuration) {
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event) {
        InetAddress clientAddress = event.getClientAddress();
        // A remote client has no process on this computer to look up.
        if (!tool.appliesTo(event) || clientAddress == null || !isLocal(clientAddress)) {
            return;
        }
        String client = toSocketString(clientAddress, event.getClientPort());
        String name = processNames.get(client);
        if (name == null) {
            if (NativeLibrary.isWindows()) {
                // On Windows the lookup also needs the proxy side of the connection, given as its
                // local address and port.
                name = ClientProcessTool.findClientForConnection(client, toSocketString(event.getClientLocalAddress(), event.getClientLocalPort()));
            } else {
                name = ClientProcessTool.findProcessName(client);
            }
            // A null or empty result is not cached, so the lookup runs again on the next request
            // from that socket.
            if (name == null || name.isEmpty()) {
                return;
            }
            processNames.put(client, name);
        }
        event.setConnectionAttribute("Client Process", name);
        Connection connection = event.getConnection();
        if (connection != null) {
            // Window > Active Connections shows it in its Client Process column, on the parent's
            // row for a child connection
            (connection.getParent() != null ? connection.getParent() : connection).setSessionId(name);
        }
        // The tag is added only when a process name was found.
        event.addTag(tool.getName());
    }

    /**
     * Only connections from this computer have a process that lsof or netstat can show.
     */
    private static boolean isLocal(InetAddress address) {
        // Loopback and wildcard addresses count as local without asking the network interfaces.
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            return true;
        }
        try {
            // An address bound to one of this computer's interfaces, such as its LAN address, is
            // also local.
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            // If the interfaces cannot be queried, the address is treated as remote and no lookup
            // happens.
            return false;
        }
    }

    /**
     * The address and port as lsof and netstat print them, e.g. 127.0.0.1:52114 or [::1]:52114.
     */
    private static String toSocketString(InetAddress address, int port) {
        // A null address gives only the port, e.g. ":8888".
        String host = address != null ? address.getHostAddress() : "";
        if (address instanceof Inet6Address) {
            // A scope such as "%en0" is cut off before the brackets are added, so
            // fe80:0:0:0:0:0:0:1%en0 with port 52114 gives [fe80:0:0:0:0:0:0:1]:52114.
            int scope = host.indexOf('%');
            host = "[" + (scope >= 0 ? host.substring(0, scope) : host) + "]";
        }
        return host + ":" + port;
    }

    @Override
    public final int getOrder() {
        return 100;
    }
}
