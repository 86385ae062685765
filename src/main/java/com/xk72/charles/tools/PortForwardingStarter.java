/*
 * Turns each enabled port-forwarding rule in the tool's configuration into one forwarding proxy
 * server per source port, registering each through the inherited addProxy. A rule may cover a
 * range of source ports, and each source port forwards to the destination port at the same offset.
 * Rules of type TCP, or with no type, create TCP servers, UDP rules create datagram servers, and
 * any other type creates nothing. A rule that throws is reported through the application error
 * handler, and the loop goes on with the next rule.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;
import com.xk72.proxy.forwarding.TcpForwardingProxyServer;

import java.net.InetSocketAddress;

final class PortForwardingStarter extends AbstractProxyManagerClient {
    private PortForwardingTool tool;

    public PortForwardingStarter(PortForwardingTool tool) {
        super(tool.ctx.getProxyManager());
        this.tool = tool;
    }

    @Override
    public final void initialiseProxyServers() {
        for (Object o : ((PortForwardingTool$PortForwardingConfiguration) tool.getConfiguration()).getPortForwardings()) {
            PortForwardingTool$PortForwardingConfiguration$PortForwarding portForwarding = (PortForwardingTool$PortForwardingConfiguration$PortForwarding) o;
            // A rule is skipped silently when it is null, disabled, or lacks a source port,
            // destination host or destination port; a missing end port is allowed.
            if (portForwarding != null && portForwarding.isEnabled() && portForwarding.getSourcePort() != null && portForwarding.getDestHost() != null && portForwarding.getDestPort() != null) {
                try {
                    int startPort = portForwarding.getSourcePort();
                    // Without an end port the range is just the source port, so start and end are
                    // equal.
                    int endPort = portForwarding.getSourcePort();
                    int destPort = portForwarding.getDestPort();

                    if (portForwarding.getEndPort() != null) {
                        endPort = portForwarding.getEndPort();
                    }

                    // These checks throw into the catch below, so a bad range reports an error for
                    // this rule only.
                    if (endPort < startPort) {
                        throw new IllegalArgumentException("End port is less than start port");
                    }

                    // A range may span at most 129 ports: with start 8000 an end of 8128 passes,
                    // while 8129 is rejected.
                    if (startPort + 128 < endPort) {
                        throw new IllegalArgumentException("Too many ports in start port to end port range");
                    }

                    // A null type counts as TCP; the comparison is case-sensitive, so "tcp" falls
                    // to the UDP branch and then matches nothing.
                    if (portForwarding.getType() == null || portForwarding.getType().equals("TCP")) {
                        for (int i = startPort; i <= endPort; i++) {
                            TcpForwardingProxyServer forwardingProxyServer = new TcpForwardingProxyServer();

                            forwardingProxyServer.setDestHost(portForwarding.getDestHost());
                            // Destination ports shift with the source: for sources 8000 to 8002
                            // and destination 9000, port 8001 forwards to 9001 and 8002 to 9002.
                            forwardingProxyServer.setDestPort(destPort + i - startPort);

                            forwardingProxyServer.setProxyManager(tool.ctx.getProxyManager());
                            // Each server gets the shared proxy manager and its server context
                            // before it is bound and added.
                            forwardingProxyServer.setServerContext(tool.ctx.getProxyManager().getServerContext());

                            // With a source address the server binds to that address; otherwise
                            // InetSocketAddress(port) binds to the wildcard address on all
                            // interfaces.
                            if (portForwarding.getSourceAddress() != null) {
                                forwardingProxyServer.setBindAddress(new InetSocketAddress(portForwarding.getSourceAddress(), i));
                            } else {
                                forwardingProxyServer.setBindAddress(new InetSocketAddress(i));
                            }

                            addProxy(forwardingProxyServer);
                        }
                    } else {
                        if (portForwarding.getType().equals("UDP")) {
                            for (int i = startPort; i <= endPort; i++) {
                                DatagramForwardingProxyServer datagramForwardingProxyServer = new DatagramForwardingProxyServer();

                                datagramForwardingProxyServer.setDestHost(portForwarding.getDestHost());
                                // Same offset mapping as for TCP.
                                datagramForwardingProxyServer.setDestPort(destPort + i - startPort);

                                datagramForwardingProxyServer.setProxyManager(tool.ctx.getProxyManager());
                                datagramForwardingProxyServer.setServerContext(tool.ctx.getProxyManager().getServerContext());

                                // Same binding rule as for TCP: the given source address if set,
                                // otherwise the wildcard address.
                                if (portForwarding.getSourceAddress() != null) {
                                    datagramForwardingProxyServer.setBindAddress(new InetSocketAddress(portForwarding.getSourceAddress(), i));
                                } else {
                                    datagramForwardingProxyServer.setBindAddress(new InetSocketAddress(i));
                                }

                                addProxy(datagramForwardingProxyServer);
                            }
                        }
                    }

                } catch (Exception exception) {
                    // The rule's string form goes into the message so the user can tell which rule
                    // failed.
                    CharlesContext.getInstance().error("Port Forwarding", "Failed to start port forwarding rule: " + portForwarding, exception);
                }
            }
        }
    }
}
