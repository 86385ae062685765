/*
 * Sends one datagram later on the server's executor, copying its bytes at construction because the
 * worker reuses its receive buffer for the next datagram. If throttling is still on at send time,
 * it first waits on the global throttle, then charges the packet size to one of the two host
 * throttles, chosen by the upstream flag, before sending.
 */
package com.xk72.proxy.forwarding;

import com.xk72.throttle.ThrottleControl;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;

public final class DatagramSendTask implements Runnable {
	private final DatagramChannel channel;
	private final SocketAddress target;
	private final byte[] data;
	private final boolean upstream;
	private DatagramForwardingProxyServer server;

	public DatagramSendTask(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress destination, ByteBuffer buffer, boolean upstream) {
    	this.server = server;
        this.channel = channel;
        this.target = destination;
        // The buffer arrives flipped to position 0, so its limit equals the datagram length and
        // get copies exactly that many bytes.
        data = new byte[buffer.limit()];
        buffer.get(data);
        this.upstream = upstream;
    }

    private void sendPacket() throws IOException {
        // Rechecks the flag, so a task queued before throttling was switched off sends without the
        // throttle delays.
        if (this.server.throttled) {
        	this.server.globalThrottle.consumeDelay();

            ThrottleControl throttle = upstream
            	? this.server.downloadThrottle
            	: this.server.uploadThrottle;
            throttle.getBytesAllowed(data.length);
            throttle.delay(data.length, System.currentTimeMillis());
        }

		channel.send(ByteBuffer.wrap(data), target);
   	}

    @Override
    public final void run() {
        try {
        	this.sendPacket();
        }
        catch (IOException e) {
        	DatagramForwardingProxyServer.logger.log(Level.WARNING, e.toString(), e);
        }
    }
}
