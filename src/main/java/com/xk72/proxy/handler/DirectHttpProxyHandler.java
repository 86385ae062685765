/*
 * Handles connections that arrive with no target in their request, by making the target come from
 * the handler's own configuration. readRequestLine copies the configured remote address and port
 * onto the event. If the request header has no first line, it writes a CONNECT line for a host
 * chosen from the configured host, "localhost" for a loopback remote, or the server_name in the
 * client's TLS hello. If none of these yields a name, it uses the remote's resolved host name and
 * flags it as raw. parseRequestUrl rebuilds relative or absolute URLs as full URLs with the same
 * host choice before the superclass parses them.
 */
package com.xk72.proxy.handler;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http.HttpFieldsException;
import com.proxy.http.HttpUtils;
import com.xk72.proxy.server.SocketProxyServer;
import com.proxy.ssl.ClientHello;
import com.proxy.ssl.SSLExtension;
import com.proxy.ssl.SSLSnooper;
import com.proxy.ssl.SslHttpProxyHandler;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DirectHttpProxyHandler extends SslHttpProxyHandler {

    private final String host;
    private final int remotePort;
    private final InetAddress remoteAddress;

    public DirectHttpProxyHandler(SocketProxyServer server, Route route, InetAddress remoteAddress, String host, int remotePort) {
        super(server, route);
        this.remoteAddress = remoteAddress;
        this.host = host;
        this.remotePort = remotePort;
    }

    @Override
    protected final String readRequestLine(ProxyEvent event) throws HttpFieldsException {
        // Remote address and port are recorded only when an address was configured; remotePort is
        // copied together with the address.
        if (remoteAddress != null) {
            event.setRemoteAddress(remoteAddress);
            event.setRemotePort(remotePort);
        }
        HttpFields requestHeader = (HttpFields)event.getRequestHeader();
        String firstLine = requestHeader.getFirstLine();
        // A null first line means the client sent no request line naming a target, so a CONNECT
        // line is made up on the client's behalf.
        if (firstLine == null) {
            String hostaddr;
            if (host != null)
                hostaddr = host;
            else if (remoteAddress.isLoopbackAddress())
                hostaddr = "localhost";
            else
                hostaddr = readSniHostname(event.getConnection().getOwner());
            if (hostaddr != null) {
                requestHeader.setConnect(hostaddr, remotePort, "HTTP/1.0");
            }
            else {
                // The raw-name flag is set only on this fallback path, where the host comes from
                // resolving the address rather than from configuration or SNI.
                requestHeader.setConnect(remoteAddress.getHostName(), remotePort, "HTTP/1.0");
                event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
            }
        }
        return super.readRequestLine(event);
    }

    /**
     * Reads the host name from the server_name extension of the client's TLS hello, or null.
     */
    private static String readSniHostname(ClientSocketInfo conn) {
        try {
            // Any exception while reading or parsing ends up in the catch below, which returns
            // null.
            ClientHello hello = SSLSnooper.readClientHello(conn.getReader());
            for (SSLExtension ext : hello.getExtensions()) {
                // Extension type 0 is server_name. Its data is a two-byte list length followed by
                // entries, each a one-byte name type, a two-byte length and the name bytes.
                if (ext.getType() == 0) {
                    byte[] data = ext.getData();
                    if (data.length > 0) {
                        int i = 0;
                        int namesListSize = (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF);
                        // The end index includes the two length bytes. For data starting 0x00 0x0E
                        // the list is 14 bytes, so entries are read while i < 16.
                        namesListSize += 2;
                        while (i < namesListSize) {
                            byte nameType = data[i++];
                            int nameSize = (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF);
                            // Only name type 0 (host_name) is taken, and the first such entry
                            // wins. Entries of other types are skipped by their length.
                            if (nameType == 0) {
                                String hostname = new String(data, i, nameSize, StandardCharsets.US_ASCII);
                                return hostname;
                            }
                            i += nameSize;
                        }
                    }
                }
            }
            
        }
        catch (Exception ex) {
            // an unreadable hello means no host name
        }
        return null;
    }

    @Override
    protected final void parseRequestUrl(ProxyEvent event, String url) throws ProxyException {
        try {
            String scheme, file;
            // A path such as "/a?b" is taken as plain http with the whole string as the file part.
            if (url.startsWith("/")) {
                scheme = "http";
                file = url;
            } else {
                URL urlObject = UrlUtil.parseURL(url);
                scheme = urlObject.getProtocol();
                file = urlObject.getFile();
            }
            String hostPort;
            // With a configured host, the port is appended only when it is set and not the
            // scheme's default. For example, host "h" with remotePort -1 gives "h".
            if (host != null) {
                if (remotePort != -1 && !HttpUtils.isDefaultPort(remotePort, scheme))
                    hostPort = host + ":" + remotePort;
                else
                    hostPort = host;
            } else {
                // Without a configured host, the request's Host header is used as is, including
                // any port it carries.
                String tmpHostPort = event.getRequestHeader().getHost();
                if (tmpHostPort != null)
                    hostPort = tmpHostPort;
                else
                    hostPort = remoteAddress.getHostName() + (remotePort != -1 ? ":" + remotePort : "");
            }
            // The scheme goes through toWebSocketScheme with the request header before the URL is
            // rebuilt, so "/x" with host "h" becomes that scheme plus "://h/x".
            url = toWebSocketScheme(scheme, event.getRequestHeader()) + "://" + hostPort + file;
            super.parseRequestUrl(event, url);
        } catch (MalformedURLException ex) {
            // Only parseURL can throw here, on an absolute URL from the client.
            throw new IllegalStateException("Fully qualified URLs should always parse");
        }
    }
}
