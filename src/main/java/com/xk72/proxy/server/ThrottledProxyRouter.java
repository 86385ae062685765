/*
 * Routes each socket opened by the base router through a throttled connection when shouldThrottle
 * says so, and otherwise through a plain LocalBindingSocket. One Throttle and two
 * ThrottleControls, for upstream and downstream, are built per router and shared by every
 * throttled connection it opens. setActive switches all three together, and
 * setConnection(ThrottleSettings) pushes latency, uplink and downlink into them.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.hosts.HostThrottle;
import com.xk72.proxy.hosts.RoutingRule;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleSettings;
import com.xk72.throttle.ThrottledConnection;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.strategy.DelayThrottle;

import java.io.IOException;
import java.net.InetAddress;

public abstract class ThrottledProxyRouter extends AbstractProxyRouter implements RoutingRule {

    /**
     * Built in field initializers, so these exist before any subclass constructor body runs.
     */
    private final Throttle throttleSettings = newThrottleSettings();
    private final ThrottleControl upstreamThrottle = newThrottleBuffer();
    private final ThrottleControl downstreamThrottle = newThrottleBuffer();

    private boolean throttled;

    public ThrottledProxyRouter() {
        super();
    }

    @Override
    public final void reset() {
        super.reset();
        // Only the two per-direction controls are reset; throttleSettings keeps its state.
        upstreamThrottle.reset();
        downstreamThrottle.reset();
    }

    protected abstract boolean shouldThrottle(String destProtocol, InetAddress inetAddr,
                                              String destHostname, int destPort);

    @Override
    public LocalBindingSocket openSocket(String destProtocol, InetAddress inetAddr, String destHostname,
                                         int destPort) throws IOException {
        // Called for direct connections and, through connectThrough, for sockets to an upstream
        // proxy, where inetAddr and destPort are the proxy's.
        final boolean throttle = shouldThrottle(destProtocol, inetAddr, destHostname, destPort);
        return createConnection(inetAddr, destPort, throttle);
    }

    protected final LocalBindingSocket createConnection(InetAddress inetAddr, int destPort,
                                                   boolean throttle) throws IOException {
        // With throttle false this gives the same socket as the base openSocket.
        return (throttle ? new ThrottledConnection(inetAddr, destPort, this.throttleSettings, this.upstreamThrottle,
                               this.downstreamThrottle) : new LocalBindingSocket(inetAddr, destPort));
    }

    private static Throttle newThrottleSettings() {
        return new DelayThrottle();
    }

    private static ThrottleControl newThrottleBuffer() {
        return new HostThrottle();
    }

    @Override
    public final void setActive(boolean activated) {
        // All three objects get the same active value as the flag. isActive reports the last value
        // set and starts false.
        this.throttled = activated;
        this.throttleSettings.setActive(activated);
        this.upstreamThrottle.setActive(activated);
        this.downstreamThrottle.setActive(activated);
    }

    @Override
    public final boolean isActive() {
        return this.throttled;
    }

    @Override
    public final void setConnection(ThrottleSettings settings) {
        // Latency sets the shared rate, uplink goes to the upstream control and downlink to the
        // downstream one.
        this.throttleSettings.setRate(settings.getLatency());
        this.upstreamThrottle.reportEvent(settings.uplink());
        this.downstreamThrottle.reportEvent(settings.downlink());
    }

}
