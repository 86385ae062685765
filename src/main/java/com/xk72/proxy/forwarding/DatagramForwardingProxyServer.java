/*
 * Forwards UDP datagrams from a local port to one configured host and port, keeping a session for
 * each client address. One worker thread runs a selector over the listening channel and every
 * session channel. A datagram on the listening channel is received, matched to a session or given
 * a new one, and forwarded upstream, while a datagram on a session channel is relayed back to its
 * client. setDestHost and setDestPort must be called before the first datagram arrives, since each
 * new session resolves the target then; sessions idle past the timeout are closed periodically,
 * and throttled sends are queued on an executor.
 */
package com.xk72.proxy.forwarding;

import com.proxy.charles.ProxyManager;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.hosts.HostThrottle;
import com.xk72.proxy.hosts.RoutingRule;
import com.xk72.proxy.server.AbstractProxyRouter;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleSettings;
import com.xk72.throttle.strategy.DelayThrottle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatagramForwardingProxyServer extends AbstractProxyRouter implements RoutingRule, Runnable {
	static final Logger logger = Logger.getLogger("com.xk72.proxy.forwarding.DatagramForwardingProxyServer");

	/**
	 * 65536 bytes fits any UDP payload, so this one buffer, reused by the worker thread, serves
	 * every receive.
	 */
	private static final int BUFFER_SIZE = 65536;
	/**
	 * Works out to 900000 ms (15 minutes) before an idle session is dropped; cleanup runs every
	 * 450000 ms, and select wakes at least every 225000 ms so that check still happens with no
	 * traffic.
	 */
	private static final int IDLE_TIMEOUT_MILLIS = 1000 * 60 * 15;
	private static final int CLEANUP_INTERVAL_MILLIS = IDLE_TIMEOUT_MILLIS / 2;
	private static final int SELECT_TIMEOUT_MILLIS = CLEANUP_INTERVAL_MILLIS / 2;

	private String targetHost;
    private int targetPort;

	DatagramChannel channel;
	private ByteBuffer receiveBuffer;
	private Thread workerThread;
	
	boolean throttled;

	/**
	 * Both collections hold the same sessions and are changed only on the worker thread; the list
	 * gives cleanup an ordered walk and the map finds a sender's session.
	 */
	private final List<DatagramClientSession> sessionList = new ArrayList<DatagramClientSession>();
	private final Map<SocketAddress, DatagramClientSession> sessionsByAddress = new HashMap<SocketAddress, DatagramClientSession>();
	private Selector selector;

	final Throttle globalThrottle;
	final ThrottleControl uploadThrottle;
	final ThrottleControl downloadThrottle;

    /**
     * Runs throttled sends so that throttling work stays off the selector thread; idle pool
     * threads expire after 60 seconds.
     */
    private final ExecutorService sendExecutor = new ThreadPoolExecutor(0, 100, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ForwarderThreadFactory(this));
    
    public DatagramForwardingProxyServer() {
        globalThrottle = new DelayThrottle();
        uploadThrottle = new HostThrottle();
        downloadThrottle = new HostThrottle();
    }

	@Override
	public final boolean isBound() {
    	if (channel != null && channel.socket().isBound()) {
    		return true;
    	}

    	return false;
    }

	@Override
	public final void bind(int port) throws IOException {
		setBindAddress(new InetSocketAddress(port));
	}

    /**
     * Opens the listening channel non-blocking and registers it for reads with no attachment,
     * which is how run tells it apart from session channels, then starts the worker; calling again
     * while bound throws BindException.
     */
    public final void setBindAddress(SocketAddress address) throws IOException {
		if (!isBound()) {
			channel = DatagramChannel.open();
			channel.configureBlocking(false);
			channel.socket().bind(address);

			selector = Selector.open();
			channel.register(selector, SelectionKey.OP_READ);

			receiveBuffer = ByteBuffer.allocate(BUFFER_SIZE);

			workerThread = new Thread(this, "Datagram Proxy Thread");
			workerThread.setPriority(Thread.NORM_PRIORITY);
			workerThread.setDaemon(false);
			workerThread.start();
		}
		else {
			throw new BindException("DatagramForwardingProxyServer is already bound and cannot rebind");
		}
	}

	/**
	 * Shut down all threads and close the socket.
	 */
	@Override
	public final void stop() {
		// Interrupting wakes a blocked select, and clearing workerThread both ends the run loop
		// and keeps a resulting IOException from being logged.
		sendExecutor.shutdown();

		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}

		if (selector != null) {
			try { selector.close(); }
			catch (IOException e) { logger.log(Level.WARNING, e.toString(), e); }
		}

		if (channel != null) {
			try { channel.close(); }
			catch (IOException e) { logger.log(Level.WARNING, e.toString(), e); }
		}

		uploadThrottle.reset();
		downloadThrottle.reset();
	}

	/**
	 * Each argument is listenPort:host:port, e.g. 5000:localhost:53 binds port 5000 and forwards
	 * to port 53 on localhost; any other token count, such as a host containing colons, throws
	 * IllegalArgumentException.
	 */
	public static void main(String[] args) throws IOException {
		for (String arg : args) {
			StringTokenizer tok = new StringTokenizer(arg, ":");
			if (tok.countTokens() != 3) {
				throw new IllegalArgumentException(arg);
			}

			int listenPort = Integer.parseInt(tok.nextToken());
			String targetHost = tok.nextToken();
			int targetPort = Integer.parseInt(tok.nextToken());

			DatagramForwardingProxyServer proxy = new DatagramForwardingProxyServer();
			proxy.setDestHost(targetHost);
			proxy.setDestPort(targetPort);
			proxy.bind(listenPort);

			System.out.println("Started UDP forwarding " + listenPort + " to " + targetHost + ":" + targetPort);
		}
	}

	@Override
	public void run() {
		long nextCleanup = System.currentTimeMillis() + CLEANUP_INTERVAL_MILLIS;

		while (workerThread != null) {
			try {
				if (selector.select(SELECT_TIMEOUT_MILLIS) > 0) {
				    Set<?> keys = selector.selectedKeys();
					Iterator<?> it = keys.iterator();
					while (it.hasNext()) {
						SelectionKey sk = (SelectionKey)it.next();
						it.remove();

					    // Session channels carry their session as the attachment and the listening
					    // channel has none, so null means a datagram from a client.
					    DatagramClientSession session = (DatagramClientSession)sk.attachment();
					    if (session != null) {
					    	session.relayToClient(receiveBuffer);
					    }
					    else {
					    	receiveBuffer.clear();
							SocketAddress sender = channel.receive(receiveBuffer);

							if (sessionsByAddress.containsKey(sender)) {
								session = sessionsByAddress.get(sender);
							}
							else {
								if (logger.isLoggable(Level.FINER)) {
									logger.finer("New connection from " + sender + " to " + this.targetHost + ":" + this.targetPort);
								}

								// Each new client gets its own channel on an automatically bound
								// local port, so target replies are tied to that client by the
								// channel they arrive on.
								DatagramChannel clientChannel = DatagramChannel.open();
								clientChannel.configureBlocking(false);

								// Resolved per new session, so a later change of host or port
								// affects only clients that arrive afterwards.
								SocketAddress target = new InetSocketAddress(this.targetHost, this.targetPort);
								session = new DatagramClientSession(this, clientChannel, sender, target);
								sessionsByAddress.put(sender, session);
								sessionList.add(session);

								clientChannel.register(selector, SelectionKey.OP_READ, session);
							}

							session.relayToTarget(receiveBuffer);
					    }
					}
				}

				// Checked after every select, including timeouts, so cleanup runs at most one
				// select timeout late.
				if (!sessionList.isEmpty() && System.currentTimeMillis() >= nextCleanup) {
					cleanupIdleSessions();
					nextCleanup = System.currentTimeMillis() + CLEANUP_INTERVAL_MILLIS;
				}
			}
			catch (IOException e) {
				// After stop, an IOException is expected and not logged; either way the loop exits
				// and the worker ends.
				if (workerThread != null) {
					logger.log(Level.WARNING, e.toString(), e);
				}
				break;
			}
		}
	}

	private void cleanupIdleSessions() throws IOException {
		// Example: at now = 1000000 ms, oldest is 100000 ms, so any session last active before
		// that is closed.
		long oldest = System.currentTimeMillis() - IDLE_TIMEOUT_MILLIS;

		for (int i=0; i< sessionList.size(); i++) {
			DatagramClientSession session = sessionList.get(i);
			if (session.getLastActivity() < oldest) {
				session.close();
				
				// Stepping i back means the next session, which shifted into slot i, is not
				// skipped.
				sessionList.remove(i--); // remove and decrement
				sessionsByAddress.remove(session.getClientAddress());
			}
		}
	}

	public final void submitSend(DatagramSendTask pack) {
		sendExecutor.execute(pack);
	}

	@Override
	public final boolean isRunning() {
		if (workerThread != null) {
			return true;
		}
		return false;
	}

    private String getTargetHost() { return targetHost; }
    public final void setDestHost(String host) { targetHost = host; }

    private int getTargetPort() { return targetPort; }
    public final void setDestPort(int port) { targetPort = port; }

    /**
     * Takes the proxy manager's listeners, as the TCP forwarding server does.
     */
    public final void setProxyManager(ProxyManager proxyManager) {
        addListener(proxyManager.getListeners());
    }

    public final void setServerContext(AddressFilter serverContext) {
        setOptions(serverContext);
    }

    @Override
    public final void setActive(boolean active) {
    	// throttled decides whether relays send inline or through DatagramSendTask; the three
    	// throttles are switched together with it.
    	throttled = active;
    	
		globalThrottle.setActive(active);
		uploadThrottle.setActive(active);
		downloadThrottle.setActive(active);
	}
    
	@Override
	public final boolean isActive() {
		return throttled;
	}

	@Override
	public final void setConnection(ThrottleSettings connection) {
    	// Latency sets the global delay, and the uplink and downlink settings go to the two host
    	// throttles that DatagramSendTask charges.
    	globalThrottle.setRate(connection.getLatency());
		uploadThrottle.reportEvent(connection.uplink());
		downloadThrottle.reportEvent(connection.downlink());
	}

	@Override
	public final int getPort() {
		// Returns -1 before any bind.
		if (channel != null) {
			return channel.socket().getLocalPort();
		}
		return -1;
	}
}
