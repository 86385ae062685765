/*
 * Adapts an InterceptRouter to the ProxyServer interface so that ProxyManager can drive the HTTP
 * proxy the same way as other proxy kinds. Almost every method forwards to one router call.
 * Throttling and external-proxy settings go through ProxyManager's static helpers, with this
 * router as the target. Binding also publishes the bound port as the proxyPort system property.
 */
package com.proxy.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.proxy.ssl.intercept.InterceptRouter;
import com.xk72.throttle.LatencyController;

import java.io.IOException;
import java.util.Collection;

final class HttpProxyServer implements ProxyServer
{
    private InterceptRouter proxy;
    private ProxyManager owner;

    HttpProxyServer(ProxyManager manager, InterceptRouter router)
    {
        this.proxy = router;
    }

    @Override
    public final void setExternalProxy(ExternalProxyConfiguration configuration)
    {
        ProxyManager.configureExternalProxy(this.proxy, configuration);
    }

    @Override
    public final void setThrottling(LatencyController latencyController, ThrottlingConfiguration configuration)
    {
        // A null configuration switches the router to inactive. Otherwise the throttling
        // parameters are applied first, and the router is activated only after they are in place.
        if (configuration != null)
        {
            ProxyManager.configureThrottling(latencyController, this.proxy, configuration);
            this.proxy.setActive(true);
        }
        else
        {
            this.proxy.setActive(false);
        }

    }

    @Override
    public final void setProxySSL(boolean proxySSL)
    {
        this.proxy.setInterceptEnabled(proxySSL);
    }

    @Override
    public final void useSSLLocations(Collection<? extends ClientSSLCertificateEntry> locations, Collection<? extends ClientSSLCertificateEntry> domains)
    {
        this.proxy.setHosts(locations, domains);
    }

    @Override
    public final void interruptLocations(Collection<? extends ClientSSLCertificateEntry> locations)
    {
        this.proxy.closeMatchingConnections(locations);
    }

    @Override
    public final void bind(int port) throws IOException
    {
        this.proxy.bind(port);
        // Reads the port back from the router rather than reusing the argument, so the property
        // holds the port the router reports after binding. The empty-string concatenation turns
        // the int into text.
        System.setProperty("proxyPort", "" + this.proxy.getPort());
    }

    @Override
    public final void unbind() throws IOException
    {
        // Unbinding stops the router outright; port and bound state afterwards are whatever the
        // router reports.
        this.proxy.stop();
    }

    @Override
    public final int getPort()
    {
        return this.proxy.getPort();
    }

    @Override
    public final boolean isBound()
    {
        return this.proxy.isBound();
    }

    @Override
    public final void setSupportsTransparent(boolean transparent)
    {
        this.proxy.setReuseConnections(transparent);
    }

    @Override
    public final void setSupportsH2(boolean h2)
    {
        this.proxy.setAcceptEnabled(h2);
    }
}
