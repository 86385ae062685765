/*
 * Common control surface over a proxy listener. It lets one caller set throttling, an upstream
 * proxy, SSL interception and binding for whichever kind of server sits behind it.
 */
package com.proxy.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.throttle.LatencyController;

import java.io.IOException;
import java.util.Collection;

public interface ProxyServer
{
    /**
     * HttpProxyServer and SocksProxyHolder treat a null configuration as switching throttling off.
     */
    public void setThrottling(LatencyController pc, ThrottlingConfiguration ctc);

    public void setExternalProxy(ExternalProxyConfiguration configuration);

    public void setProxySSL(boolean proxySSL);

    public void useSSLLocations(Collection<? extends ClientSSLCertificateEntry> locations, Collection<? extends ClientSSLCertificateEntry> domains);

    public void interruptLocations(Collection<? extends ClientSSLCertificateEntry> locations);

    /**
     * In HttpProxyServer, bind also sets the proxyPort system property; SocksProxyHolder does not.
     */
    public void bind(int port) throws IOException;

    public void unbind() throws IOException;

    public int getPort();

    public boolean isBound();

    void setSupportsTransparent(boolean transparent);

    void setSupportsH2(boolean h2);
}
