package com.xk72.charles.tools;

import com.proxy.charles.ProxyManager;
import com.proxy.charles.ProxyServer;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a set of extra proxy servers next to the main ones, such as port forwardings or reverse
 * proxies. start() asks the subclass to create and bind them, unbind() stops them all.
 */
public abstract class AbstractProxyManagerClient {

    private final ProxyManager proxyManager;

    private final List<ProxyServer> proxyServers = new ArrayList<>();
    /**
     * Datagram servers are tracked only here and never registered with the proxy manager.
     */
    private final List<DatagramForwardingProxyServer> datagramServers = new ArrayList<>();

    protected AbstractProxyManagerClient(ProxyManager proxyManager) {
        this.proxyManager = proxyManager;
    }

    /**
     * Creates and binds the servers from the configuration, passing each to addProxy.
     */
    public abstract void initialiseProxyServers();

    /**
     * Registers a started server with the proxy manager, which gives it the current throttling,
     * external proxy and SSL settings.
     */
    protected synchronized void addProxy(ProxyServer server) {
        proxyServers.add(server);
        proxyManager.addProxyServer(server);
    }

    protected synchronized void addProxy(DatagramForwardingProxyServer server) {
        datagramServers.add(server);
    }

    /**
     * Whether any server is running.
     */
    public synchronized boolean isActive() {
        // True as soon as one server of either kind has been added.
        return !proxyServers.isEmpty() || !datagramServers.isEmpty();
    }

    public void start() {
        // Not synchronized; each addProxy call takes the lock itself.
        initialiseProxyServers();
    }

    /**
     * Stops every server. All are stopped even if one fails; the first failure is then thrown.
     */
    public synchronized void unbind() throws IOException {
        IOException failure = null;
        for (ProxyServer server : proxyServers) {
            // Deregistered before unbinding, so the manager stops using it even if unbind throws.
            proxyManager.removeProxyServer(server);
            try {
                server.unbind();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // Cleared even after a failure, so a second unbind does not retry these servers.
        proxyServers.clear();
        for (DatagramForwardingProxyServer server : datagramServers) {
            server.stop();
        }
        datagramServers.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
