/*
 * Redirects requests whose location matches an enabled DNS spoof to the spoof's address instead of
 * the host's own. update builds the list of usable spoofs, and both the address and URL stages run
 * the same matching, so update must have run before either. A matched request gets its remote
 * address replaced, resolved through the connection when possible and otherwise through
 * DnsResolver, and is tagged with the tool's name.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof;
import com.xk72.net.CategoryMatcher;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.dns.DnsResolver;
import com.proxy.http2.Http2ProxyHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class DNSSpoofingFilter extends ProxyAdapter implements CharlesToolFilter {
    private DNSSpoofingTool tool;
    private List<DNSSpoof> spoofs;

    public DNSSpoofingFilter(DNSSpoofingTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
        // The list is rebuilt on each update; disabled spoofs and those missing a name or address
        // are dropped.
        spoofs = new ArrayList<DNSSpoof>();
        for (DNSSpoof spoof : ((DNSSpoofingConfiguration) configuration).getSpoofs()) {
            if (spoof.isEnabled() &&
                    spoof.getName() != null &&
                    spoof.getName().length() > 0 &&
                    spoof.getAddress() != null &&
                    spoof.getAddress().length() > 0
                    ) {
                spoofs.add(spoof);
            }
        }
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent event) throws ProxyException {
        // Push promises are disabled for events that match the spoof list.
        Http2ProxyHandler.disablePushPromiseFor(event, spoofs, "Push promise disabled due to matching DNS Spoofing locations.");
        
        DNSSpoof spoof;
        if ((spoof = CategoryMatcher.findMatch(event.toLocation(), spoofs)) != null) {
            try {
                String address = spoof.getAddress();

                // Skips re-resolving when the current remote host name already equals the target;
                // getHostName can itself do a reverse lookup for an address made without a name.
                if (event.getRemoteAddress() != null && address.equals(event.getRemoteAddress().getHostName())) {
                    // already pointing at the spoofed address
                } else {
                    Connection connection = event.getConnection();
                    InetAddress spoofed;
                    if (connection != null && (spoofed = connection.resolveAddress(address)) != null) {
                        event.setRemoteAddress(spoofed);
                        event.addTag(tool.getName());
                    } else {
                        // Only the DnsResolver path is timed; the finally records the duration
                        // even when resolving throws, and the first returned address is used.
                        long start = System.currentTimeMillis();
                        try {
                            event.setRemoteAddress(DnsResolver.resolve(address)[0]);
                        } finally {
                            long finish = System.currentTimeMillis();
                            event.setDnsDuration(finish - start);
                        }
                        event.addTag(tool.getName());
                    }
                }
            } catch (Exception e) {
                // Any failure, including an empty resolver result indexed at 0, surfaces as a
                // ProxyException.
                throw new ProxyException(e);
            }
        }
    }

    @Override
    public final void receivedRequestURL(ProxyEvent event) throws ProxyException {
        receivedRequestAddress(event);
    }

    @Override
    public final int getOrder() {
        return 70;
    }

}
