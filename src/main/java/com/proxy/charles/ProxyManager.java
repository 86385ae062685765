/*
 * Runs the HTTP and SOCKS proxy servers from the application configuration and serves as the
 * AddressFilter that decides which client addresses may connect. start() loads the access list,
 * builds each server with the same SSL interception, HTTP/2 and listener settings, registers it
 * through addProxyServer and then binds its port; stop() unbinds every registered server and halts
 * the shared LatencyController. The apply methods re-read configuration and push it onto every
 * server in proxyServers, so start() must have run before applyProxyConfiguration, httpPort or
 * socksPort, which use the server fields directly. Throttling and session changes are announced to
 * listeners registered through addChangeListener.
 */
package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.AbstractTransactionListener;
import com.xk72.charles.model.Session;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.CompositeProxyListener;
import com.xk72.proxy.ProxyListSorter;
import com.xk72.proxy.ConfigurableProxy;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyConfig;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxyListenerSource;
import com.proxy.http.NetworkSettings;
import com.xk72.proxy.hosts.HostListProxy;
import com.xk72.proxy.hosts.RoutingRule;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.ssl.intercept.InterceptRouter;
import com.xk72.throttle.LatencyController;
import com.xk72.throttle.ThrottleSettings;
import lombok.Getter;

import javax.swing.JOptionPane;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProxyManager implements AddressFilter {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.ProxyManager");

    private static String RECORDING_LISTENER_KEY = "com.xk72.charles.ProxyManager.RECORDING_LISTENER";

    private static String DONT_RECORD_KEY = "com.xk72.charles.ProxyManager.DONT_RECORD";

    private final CharlesContext context;

    /**
     * Set true at the beginning of start(), before any port is bound, so it stays true even when
     * binding fails; cleared only after stop() has tried to unbind every server.
     */
    private boolean running;

    /**
     * Current throttling state; addProxyServer reads it so a server added later gets the same
     * throttling as those already registered, and only setThrottlingEnabled changes it.
     */
    private boolean throttling;

    @Getter
    Session session;

    final AbstractTransactionListener sessionHandler = new SessionChangeHandler(this);

    /**
     * Every registered server; stop(), interruptLocations and the apply methods walk this list,
     * and start() adds the HTTP and SOCKS servers to it through addProxyServer.
     */
    private final List<ProxyServer> proxyServers = new ArrayList<>();

    /**
     * Copied from the access control configuration by loadAccessControl; when true, an unlisted
     * address gets one prompt instead of an outright denial.
     */
    private boolean warnOnNewAddress;

    /**
     * Null until loadAccessControl first runs (from start() or refreshAccessControl), so accepts()
     * needs one of those to have been called; each reload replaces it with a fresh list.
     */
    private List<IPRange> allowedRanges;

    /**
     * Addresses already prompted about; nothing in this class removes entries, so each address is
     * asked about at most once per instance, whatever the answer was.
     */
    private final Set<InetAddress> warnedAddresses = new HashSet<>();

    /**
     * This one composite instance is handed to both servers' routers, so listeners added or
     * removed here later apply to traffic from both.
     */
    private final CompositeProxyListener listeners = new ProxyListSorter();

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Shared by every server; configured only by the throttling methods and stopped by
     * setThrottlingEnabled and stop().
     */
    private final LatencyController throttleController = new LatencyController(changeSupport);

    /**
     * Both server fields stay null until start() or the create methods assign them.
     */
    private ProxyServer httpServer;

    private ProxyServer socksServer;

    public ProxyManager(CharlesContext context) {
        this.context = context;
        // The delegate is registered before any server exists. Listeners are kept sorted by
        // order, so the tool filters see proxy events before it and the other unordered listeners.
        listeners.addListener(new ProxyListenerDelegate(this));
        CharlesConfiguration config = context.getConfiguration();
        // The IPv6 preference is applied once here and again on each applyProxyConfiguration call.
        NetworkSettings.setPreferIPv6Addresses(config.getProxyConfiguration().isPreferIPv6addresses());
        // Each listener is registered for one configuration property name and is handed this
        // manager.
        config.addPropertyChangeListener("proxyConfiguration", new ProxyConfigListener(this));
        config.addPropertyChangeListener("throttlingConfiguration", new ThrottlingConfigListener(this));
        config.addPropertyChangeListener("accessControlConfiguration", new ProxyStateListener(this));
        config.addPropertyChangeListener("externalProxyConfiguration", new UiRefreshListener(this));
    }

    public synchronized void addChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void addChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    private synchronized void removeChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    private synchronized void removeChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }

    public synchronized void addProxyServer(ProxyServer xp) {
        proxyServers.add(xp);
        // Brings the new server in line with the current configuration at once, so a server
        // registered at any time matches those already running.
        xp.setExternalProxy(context.getConfiguration().getExternalProxyConfiguration());
        // With throttling off the server still receives the controller, but with a null throttling
        // configuration.
        if (throttling) {
            xp.setThrottling(throttleController, context.getConfiguration().getThrottlingConfiguration());
        } else {
            xp.setThrottling(throttleController, null);
        }
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        xp.setProxySSL(pConf.isDecryptSSL());
        xp.useSSLLocations(pConf.getSSLLocations().getLocationPatterns(), pConf.getSSLExcludeLocations().getLocationPatterns());
        xp.setSupportsH2(pConf.isSupportsH2());
    }

    public synchronized void removeProxyServer(ProxyServer xp) {
        // Only drops the server from the list; it is not unbound here, so stop() will no longer
        // reach it.
        proxyServers.remove(xp);
    }

    /**
     * Triggers the start up of the proxy.
     */
    public void start() {
        running = true;
        context.status("Configuring Access Control List");
        // Access control is loaded before any server exists, because accepts() reads allowedRanges
        // and would fail while it is null.
        loadAccessControl();
        context.status("Starting Proxy Server");
        InterceptRouter sslo = new InterceptRouter();
        ProxyConfiguration httpConf = context.getConfiguration().getProxyConfiguration();
        sslo.setInterceptEnabled(httpConf.isDecryptSSL());
        sslo.setHosts(httpConf.getSSLLocations().getLocationPatterns(),
                             httpConf.getSSLExcludeLocations().getLocationPatterns());
        // Capture is always off; connection reuse follows the transparent-proxy setting and accept
        // follows HTTP/2 support.
        sslo.setCaptureEnabled(false);
        sslo.setReuseConnections(httpConf.isTransparentProxy());
        sslo.setAcceptEnabled(httpConf.isSupportsH2());
        // This manager is passed as the router's options and the shared listener composite is
        // added, exactly as createHttpServer does.
        sslo.setOptions(this);
        sslo.addListener(listeners);
        httpServer = new HttpProxyServer(this, sslo);
        addProxyServer(httpServer);
        SOCKSProxyServer sps = new SOCKSProxyServer();
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        sps.setInterceptEnabled(pConf.isDecryptSSL());
        sps.setHosts(pConf.getSSLLocations().getLocationPatterns(), pConf.getSSLExcludeLocations().getLocationPatterns());
        sps.setAcceptEnabled(pConf.isSupportsH2());
        sps.setOptions(this);
        sps.addListener(listeners);
        // The SOCKS server also carries the transparent HTTP routing settings: whether routing is
        // on, whether common ports are used, and the explicit ports and port ranges.
        sps.setHttpRoutingEnabled(pConf.isEnableSOCKSTransparentHTTPProxying());
        sps.setCommonHttpPortsEnabled(pConf.isDefaultSOCKSTransparentHTTPProxyPorts());
        sps.setHttpPorts(pConf.getSocksTransparentHTTPProxyPorts());
        sps.setHttpPortRanges(pConf.getSocksTransparentHTTPProxyPortRanges());
        // These listeners tie later changes of the four SOCKS routing properties to this
        // particular SOCKSProxyServer; createSocksServer registers another set for each server it
        // builds.
        pConf.addPropertyChangeListener("enableSOCKSTransparentHTTPProxying", new SocksEnabledListener(this, sps));
        pConf.addPropertyChangeListener("defaultSOCKSTransparentHTTPProxyPorts", new SocksServerListener(this, sps));
        pConf.addPropertyChangeListener("socksTransparentHTTPProxyPorts", new SocksPortsListener(this, sps));
        pConf.addPropertyChangeListener("socksTransparentHTTPProxyPortRanges", new SocksPortRangesListener(this, sps));
        socksServer = new SocksProxyHolder(this, sps);
        addProxyServer(socksServer);
        // Both servers are registered before binding; a failed bind is reported through
        // context.error and start() carries on, leaving that server unbound.
        bindHttpPort();
        bindSocksPort();
    }

    public void stop() {
        // A snapshot is iterated, so changes to proxyServers during unbinding do not alter which
        // servers are visited; one server's IOException is logged and the rest are still unbound.
        List<ProxyServer> pss = new ArrayList<>(proxyServers);
        for (int i = 0; i < pss.size(); i++) {
            try {
                pss.get(i).unbind();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, ex.toString(), ex);
            }
        }
        // The controller is stopped only after every server has been unbound.
        throttleController.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Determines whether the specified address should be allowed to connect to Charles.
     *
     * @param socket the remote address
     * @return true if the address is allowed, false otherwise
     */
    @Override
    public boolean accepts(InetAddress socket) {
        // A NoSuchMethodError from isLoopbackAddress is ignored.
        try {
            // Loopback clients are accepted at once; a NoSuchMethodError here just falls through
            // to the range checks.
            if (socket.isLoopbackAddress()) {
                return true;
            }
        } catch (NoSuchMethodError ex) {
        }
        for (int i = 0; i < allowedRanges.size(); i++) {
            final IPRange range = allowedRanges.get(i);
            if (range != null && range.match(socket)) {
                return true;
            }
        }
        if (warnOnNewAddress) {
            boolean warned;
            // The check and insert happen under the set's lock, so simultaneous connections from
            // one address produce a single prompt and later attempts go straight to denial.
            synchronized (warnedAddresses) {
                if (!(warned = warnedAddresses.contains(socket))) {
                    warnedAddresses.add(socket);
                }
            }
            if (!warned) {
                String denyOption = "Deny";
                String[] options = new String[]{denyOption,
                        "Allow"};
                // Only option index 1, Allow, admits the client; Deny is the default choice and
                // any other result falls through to denial.
                if (context.options(
                        "Connection from " + socket.getHostAddress(),
                        "A connection attempt to Charles has been made from the host " + socket.getHostAddress() + ". You should only allow access to Charles to trusted users. If you deny this attempt you will not be asked again for this host address until you restart Charles. Access controls are maintained in the Access Control Settings in the Proxy menu.",
                        "Connection from untrusted address " + socket.getHostAddress(),
                        JOptionPane.YES_NO_OPTION,
                        options,
                        options[0]) == 1) {
                    try {
                        // On Allow the address becomes a single-address range in the saved
                        // configuration and the list is reloaded, so the next connection from it
                        // matches without a prompt.
                        final IPRange range = new IPRange(socket.getHostAddress());
                        context.getConfiguration().getAccessControlConfiguration().getIpRanges().add(range);
                        context.saveConfig();
                        loadAccessControl();
                    } catch (IPRange.IPRangeFormatException ex) {
                        // If the address cannot be turned into a range the error is logged, yet
                        // this connection is still allowed by the return below.
                        LOG.log(Level.WARNING, ex.toString(), ex);
                    }
                    return true;
                }
            }
        }
        // Each denial is logged at WARNING when that level is enabled and is also shown in the
        // status line.
        if (LOG.isLoggable(Level.WARNING)) {
            LOG.warning("Denying access to Charles from " + socket);
        }
        context.status("Denying access from address not on ACL: " + socket);
        return false;
    }

    private void onAccessControlChanged() {
        loadAccessControl();
    }

    private void loadAccessControl() {
        warnOnNewAddress = context.getConfiguration().getAccessControlConfiguration().isWarn();
        allowedRanges = new ArrayList<>(context.getConfiguration().getAccessControlConfiguration().getIpRanges());
        try {
            allowedRanges.add(IPRange.parseRange("127.0.0.1")); // Always allow localhost
        } catch (IPRange.IPRangeFormatException ex) {
            // can't happen
        }
    }

    public void refreshAccessControl() {
        loadAccessControl();
    }

    private boolean isHttpBound() {
        return httpServer.isBound();
    }

    /**
     * Returns -1 while the server is not bound; needs start() first, since httpServer is null
     * before that.
     */
    public int httpPort() {
        if (httpServer.isBound()) {
            return httpServer.getPort();
        } else {
            return -1;
        }
    }

    public int socksPort() {
        if (socksServer.isBound()) {
            return socksServer.getPort();
        } else {
            return -1;
        }
    }

    private ProxyServer getHttpServer() {
        return httpServer;
    }

    private ProxyServer getSocksServer() {
        return socksServer;
    }

    /**
     * Assigns fresh HTTP and SOCKS servers to the fields and registers them through
     * addProxyServer, but does not bind them; bindPorts does that.
     */
    private void recreateServers() {
        createHttpServer();
        createSocksServer();
    }

    private void bindPorts() {
        bindHttpPort();
        bindSocksPort();
    }

    /**
     * Builds the HTTP server with the same router settings start() uses.
     */
    private void createHttpServer() {
        InterceptRouter sslo = new InterceptRouter();
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        sslo.setInterceptEnabled(pConf.isDecryptSSL());
        sslo.setHosts(pConf.getSSLLocations().getLocationPatterns(),
                             pConf.getSSLExcludeLocations().getLocationPatterns());
        sslo.setCaptureEnabled(false);
        sslo.setReuseConnections(pConf.isTransparentProxy());
        sslo.setAcceptEnabled(pConf.isSupportsH2());
        sslo.setOptions(this);
        sslo.addListener(listeners);
        httpServer = new HttpProxyServer(this, sslo);
        addProxyServer(httpServer);
    }

    private boolean bindHttpPort() {
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        // 0 replaces the configured port when a dynamic HTTP port is set; for example, dynamic off
        // and port 8888 binds 8888.
        int port = pConf.isDynamicHTTPPort() ? 0 : pConf.getPort();
        try {
            httpServer.bind(port);
            // The process-wide proxyHost and proxySet system properties are set only after a
            // successful bind.
            System.setProperty("proxyHost", "127.0.0.1");
            System.setProperty("proxySet", "true");
            return true;
        } catch (IOException ioex) {
            // A bind failure is shown to the user with the port that was tried and reported as
            // false; no exception leaves this method.
            context.error("Failed to bind proxy port " + port + ": " + ioex.getMessage() +
                          "\n\nPlease check if Charles is already running or if another application is using the port.\nAlternatively you can change the port in the Proxy Settings.");
        }
        return false;
    }

    private void createSocksServer() {
        SOCKSProxyServer sps = new SOCKSProxyServer();
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        sps.setInterceptEnabled(pConf.isDecryptSSL());
        sps.setHosts(pConf.getSSLLocations().getLocationPatterns(), pConf.getSSLExcludeLocations().getLocationPatterns());
        sps.setAcceptEnabled(pConf.isSupportsH2());
        sps.setOptions(this);
        sps.addListener(listeners);
        sps.setHttpRoutingEnabled(pConf.isEnableSOCKSTransparentHTTPProxying());
        sps.setCommonHttpPortsEnabled(pConf.isDefaultSOCKSTransparentHTTPProxyPorts());
        sps.setHttpPorts(pConf.getSocksTransparentHTTPProxyPorts());
        sps.setHttpPortRanges(pConf.getSocksTransparentHTTPProxyPortRanges());
        pConf.addPropertyChangeListener("enableSOCKSTransparentHTTPProxying", new SocksEnabledListener(this, sps));
        pConf.addPropertyChangeListener("defaultSOCKSTransparentHTTPProxyPorts", new SocksServerListener(this, sps));
        pConf.addPropertyChangeListener("socksTransparentHTTPProxyPorts", new SocksPortsListener(this, sps));
        pConf.addPropertyChangeListener("socksTransparentHTTPProxyPortRanges", new SocksPortRangesListener(this, sps));
        socksServer = new SocksProxyHolder(this, sps);
        addProxyServer(socksServer);
    }

    private boolean bindSocksPort() {
        ProxyConfiguration pConf = context.getConfiguration().getProxyConfiguration();
        // Enabled means bind to the configured port, or 0 when dynamic; disabled means unbind if
        // currently bound. Returns false only when that bind or unbind throws, so disabled and
        // already unbound returns true.
        if (pConf.isEnableSOCKSProxy()) {
            int port = pConf.isDynamicSOCKSPort() ? 0 : pConf.getSOCKSPort();
            try {
                socksServer.bind(port);
                return true;
            } catch (IOException ioex) {
                context.error("Failed to bind SOCKS proxy port " + port + ": " + ioex.getMessage() +
                              "\n\nPlease check if Charles is already running or if another application is using the port.\nAlternatively you can change the port in the Proxy Settings.");
                return false;
            }
        } else {
            if (socksServer.isBound()) {
                try {
                    socksServer.unbind();
                    return true;
                } catch (IOException ioex) {
                    LOG.log(Level.WARNING, ioex.toString(), ioex);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Determines whether network throttling is enabled.
     */
    public boolean isThrottlingEnabled() {
        return throttling;
    }

    /**
     * Enables or disables network throttling.
     */
    public void setThrottlingEnabled(boolean enable) {
        // Does nothing, and fires no event, when the requested state equals the current one.
        if (throttling != enable) {
            throttling = enable;
            if (throttling) {
                ThrottlingConfiguration tconf = context.getConfiguration().getThrottlingConfiguration();
                // Enabling first configures the controller from the low quality, high quality and
                // stability settings, then gives each server the current throttling configuration.
                throttleController.configure(tconf.getLowQuality(), tconf.getHighQuality(), tconf.getStability());
                for (int i = 0; i < proxyServers.size(); i++) {
                    proxyServers.get(i).setThrottling(throttleController, tconf);
                }
            } else {
                // Disabling detaches the configuration from each server before stopping the
                // controller.
                for (int i = 0; i < proxyServers.size(); i++) {
                    proxyServers.get(i).setThrottling(throttleController, null);
                }
                throttleController.stop();
            }
            // The old value can be written as !enable because this branch runs only when the state
            // actually changed.
            changeSupport.firePropertyChange("throttling", !enable, enable);
        }
    }

    /**
     * Re-reads the throttling configuration and pushes it to every server, but only while
     * throttling is on; when off, setThrottlingEnabled reads it fresh on the next enable.
     */
    public void applyThrottling() {
        if (throttling) {
            ThrottlingConfiguration tconf = context.getConfiguration().getThrottlingConfiguration();
            throttleController.configure(tconf.getLowQuality(), tconf.getHighQuality(), tconf.getStability());
            for (int i = 0; i < proxyServers.size(); i++) {
                proxyServers.get(i).setThrottling(throttleController, tconf);
            }
        }
    }

    public void applyExternalProxy() {
        ExternalProxyConfiguration pconf = context.getConfiguration().getExternalProxyConfiguration();
        for (int i = 0; i < proxyServers.size(); i++) {
            proxyServers.get(i).setExternalProxy(pconf);
        }
    }

    /**
     * Both ports are rebound even if the first fails, and the result is false if either fails; the
     * SSL and HTTP/2 settings are still pushed to every server afterwards.
     */
    public boolean applyProxyConfiguration() {
        ProxyConfiguration pconf = context.getConfiguration().getProxyConfiguration();
        NetworkSettings.setPreferIPv6Addresses(pconf.isPreferIPv6addresses());
        boolean ok = true;
        if (!bindHttpPort()) {
            ok = false;
        }
        if (!bindSocksPort()) {
            ok = false;
        }
        boolean p1 = pconf.isDecryptSSL();
        List<DefaultLocationMatch> p2 = pconf.getSSLLocations().getLocationPatterns();
        List<DefaultLocationMatch> p3 = pconf.getSSLExcludeLocations().getLocationPatterns();
        boolean p4 = pconf.isSupportsH2();
        for (int i = 0; i < proxyServers.size(); i++) {
            proxyServers.get(i).setProxySSL(p1);
            proxyServers.get(i).useSSLLocations(p2, p3);
            proxyServers.get(i).setSupportsH2(p4);
        }
        // Transparent proxying is set only on the HTTP server.
        httpServer.setSupportsTransparent(pconf.isTransparentProxy());

        return ok;
    }

    public void interruptLocations(final Collection<? extends ClientSSLCertificateEntry> hostEntries) {
        for (int i = 0; i < proxyServers.size(); i++) {
            proxyServers.get(i).interruptLocations(hostEntries);
        }
    }

    public static void configureThrottling(LatencyController throttleController, RoutingRule routingRule, ThrottlingConfiguration config) {
        double downMaximum = config.getBandwidthDown();
        double upMaximum = config.getBandwidthUp();
        int downUtilization = config.getUtilisationDown();
        int upUtilization = config.getUtilisationUp();
        int latency = config.getLatency();
        int reliability = config.getReliability();
        int mtu = config.getMtu();

        // Capacity is the maximum scaled by the utilisation percentage, then multiplied by 1000,
        // divided by 8 and rounded; for example a down maximum of 1024 at 50% gives 512, then
        // 64000.
        final double downCapacity = downMaximum * ((double) downUtilization / 100);
        final double upCapacity = upMaximum * ((double) upUtilization / 100);

        final int downCapacityBytes = (int) Math.round(downCapacity * 1000 / 8);
        final int upCapacityBytes = (int) Math.round(upCapacity * 1000 / 8);

        routingRule.setConnection(new ThrottleSettings(throttleController, downCapacityBytes, upCapacityBytes, latency, reliability, mtu));

        // Only a HostListProxy gets a host list: a copy of the configured hosts when
        // selected-hosts mode is on, otherwise null.
        if (routingRule instanceof HostListProxy) {
            HostListProxy hlp = (HostListProxy) routingRule;

            if (config.isSelectedHosts()) {
                hlp.setHosts(new ArrayList(config.getHosts().getList()));
            } else {
                hlp.setHosts((List) null);
            }
        }
    }

    /**
     * Returns null when the external proxy is disabled. Each bypass domain becomes a
     * DefaultLocationMatch on a Location with a null first argument; a null domain list gives null
     * filters, an empty one an empty filter list.
     */
    private static ProxyConfig createExternalProxyConfig(ExternalProxyConfiguration xproxyConfig) {
        if (xproxyConfig.isEnabled()) {
            final ProxyConfig proxyConfig = new ProxyConfig();
            List<String> bypassDomains = xproxyConfig.getBypassDomains();
            if (bypassDomains != null) {
                List filters = new ArrayList<>(bypassDomains.size());
                for (String bypassDomain : bypassDomains) {
                    filters.add(new DefaultLocationMatch(new Location(null, bypassDomain)));
                }
                proxyConfig.setFilters(filters);
            } else {
                proxyConfig.setFilters((List) null);
            }
            proxyConfig.setAlwaysBypassLocalhost(xproxyConfig.isAlwaysBypassLocalhost());
            proxyConfig.setProxyMap(xproxyConfig.getConfigurations());
            return proxyConfig;
        } else {
            return null;
        }
    }

    public static void configureExternalProxy(EventSource eventSource, ExternalProxyConfiguration xproxyConfig) {
        // Only ConfigurableProxy sources are configured; a disabled external proxy passes null to
        // configure, and an UnknownHostException is logged at SEVERE instead of being thrown.
        if (eventSource instanceof ConfigurableProxy) {
            ConfigurableProxy cs = (ConfigurableProxy) eventSource;
            try {
                cs.configure(createExternalProxyConfig(xproxyConfig));
            } catch (UnknownHostException uhe) {
                LOG.log(Level.SEVERE, "Failed to configure external proxy: " + uhe, uhe);
            }
        }
    }

    /**
     * Adds to the composite both servers already hold, so the listener also sees events from
     * servers that are running.
     */
    public void addProxyListener(ProxyListener listener) {
        listeners.addListener(listener);
    }

    public void removeProxyListener(ProxyListener listener) {
        listeners.removeListener(listener);
    }

    public ProxyConfiguration getProxyConfiguration() {
        return context.getConfiguration().getProxyConfiguration();
    }

    /**
     * The access control that servers started beside the main ones apply to their clients.
     */
    public AddressFilter getServerContext() {
        return this;
    }

    public ProxyListenerSource getListeners() {
        return listeners;
    }

    public void setSession(Session session) {
        Session oldSession = this.session;
        this.session = session;
        // Compared by reference; firePropertyChange additionally drops the event when both values
        // are non-null and equal.
        if (this.session != oldSession) {
            changeSupport.firePropertyChange("recordingSession", oldSession, this.session);
        }
    }
}
