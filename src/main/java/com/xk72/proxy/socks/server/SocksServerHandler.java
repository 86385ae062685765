/*
 * Serves one SOCKS client connection. It reads the version byte, then parses a SOCKS4, SOCKS4a or
 * SOCKS5 CONNECT request into either an address or a host name, plus a port, for dispatchConnect.
 * If the port is one configured on the owning SOCKSProxyServer, the client gets an immediate
 * success reply and the same stream goes to HTTP handling. Any other port goes to a tunnel
 * handler, whose ConnectCallback writes the reply once the outcome is known. The static reply
 * writers are shared with ConnectCallback, choose the wire format from the version and flush the
 * buffered output.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.handler.ConnectTunnelHandler;
import com.xk72.proxy.handler.DirectHttpProxyHandler;
import com.xk72.proxy.server.AbstractMovieHandler;
import com.xk72.proxy.server.SocketProxyServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public final class SocksServerHandler extends AbstractMovieHandler {

	private SOCKSProxyServer server2;

	public SocksServerHandler (SOCKSProxyServer server, SocketProxyServer proxyServer) {
		super(proxyServer);
		this.server2 = server;
	}

	@Override
	public final void handle (final ClientSocketInfo client) throws ProxyException, IOException {

		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream( client.getWriter() ));
		final DataInputStream in = new DataInputStream( client.getReader() );

		int version;

		// Any version of 5 or above takes the SOCKS5 path; below 5, only 4 is accepted.
		if ( (version = in.readUnsignedByte()) < 5 ) {

			if (version == 4) {

				handleSocks4(client, in, out);

			} else {

				throw new ProxyException("Unsupported SOCKS client version: " + version);

			}

		} else {

			handleSocks5(client, in, out);

		}

	}

	private void handleSocks5 (final ClientSocketInfo client, final DataInputStream in, final DataOutputStream out) throws ProxyException, IOException {

		// the proxied host
		String hostname = null;
		InetAddress host = null;

		// auth methods offered by the client are read and ignored
		int numAuthMethods = in.readUnsignedByte();
		// The offered methods are read but not checked, and the reply 05 00 selects no
		// authentication even if the client offered only password auth.
		for (int i=0; i<numAuthMethods; i++) {
			in.readUnsignedByte();
		}

		// reply: no authentication required
		out.writeByte(5); // SOCKS version
		out.writeByte(0); // auth method (none)

		out.flush();

		// now read connect request
		in.readUnsignedByte(); // version

		// command, only CONNECT (0x01) is supported
		int cmd = in.readUnsignedByte();

		// Other commands end the session with an exception, and no SOCKS error reply is written.
		if (cmd != 1) {

			throw new ProxyException("SOCKS implementation only supports CONNECT command");

		}

		in.readUnsignedByte(); // reserved

		// next, address type
		int addrType = in.readUnsignedByte();
		int len;

		// getByAddress makes no lookup, so IP destinations stay numeric while a domain stays a
		// string. Exactly one of host and hostname is set when dispatching.
		switch (addrType) {

			case 1: // IPv4 address, network order

				byte[] raw4 = new byte [4];
				for (int i=0; i<raw4.length; i++) {
					raw4[i] = in.readByte();
				}

				host = InetAddress.getByAddress(raw4);

				break;

			case 4: // IPv6 address, network order

				byte[] raw6 = new byte [16];
				for (int i=0; i<raw6.length; i++) {
					raw6[i] = in.readByte();
				}

				host = InetAddress.getByAddress(raw6);

				break;

			case 3: // first byte of this is number of bytes following

				len = in.readUnsignedByte();
				StringBuffer buf = new StringBuffer();
				// Each byte becomes one char; length 11 followed by example.com gives hostname
				// example.com.
				for (int i=0; i<len; i++) { buf.append((char)in.readUnsignedByte()); }
				hostname = buf.toString();

				break;

			default:

				throw new ProxyException("SOCKS proxy; unsupported address type: " + addrType);

		}

		// The destination port is the last two bytes of the request, in network order.
		dispatchConnect(client, in, out, hostname, host, in.readUnsignedShort(), 5);

	}

	private void handleSocks4 (final ClientSocketInfo client, final DataInputStream in, final DataOutputStream out) throws ProxyException, IOException {

		// the proxied host
		String hostname = null;
		InetAddress host = null;

		// read command, must be CONNECT
		int cmd = in.readUnsignedByte();
		
		if (cmd != 1) {

			throw new ProxyException("SOCKS implementation only supports CONNECT command");

		}

		// A SOCKS4 request is ordered as port, then IPv4 address, then a NUL-terminated user id,
		// which is discarded.
		int port = in.readUnsignedShort();
		
		byte[] rawIp = new byte [4];
		for (int i=0; i<rawIp.length; i++) {
			rawIp[i] = in.readByte();
		}

		while (in.readUnsignedByte() != 0) { /* eat userid */ };

		// an address of 0.0.0.x means the host name follows (SOCKS4a)
		if (rawIp[0] == 0 && rawIp[1] == 0 && rawIp[2] == 0 && rawIp[3] != 0) {

			StringBuffer buf = new StringBuffer();
			int b;
			while (  (b = in.readUnsignedByte()) != 0  ) {
				// same maximum as the one-octet length of a SOCKS5 domain name
				if (buf.length() >= 255) {
					throw new ProxyException("SOCKS proxy; host name too long");
				}
				buf.append((char) b);
			}
			hostname = buf.toString();

		} else {

			host = InetAddress.getByAddress(rawIp);

		}

		dispatchConnect(client, in, out, hostname, host, port, 4);
				
	}

	private void dispatchConnect (final ClientSocketInfo client, final DataInputStream in, final DataOutputStream out, String hostname, InetAddress host, int port, int version) throws ProxyException, IOException {

		if (server2.httpRoutingEnabled && isHttpPort(port)) {

			connectViaHttp(client, out, hostname, host, port, version);

		} else {

			connectDirect(client, out, hostname, host, port, version);

		}

	}

	/**
	 * The common ports are checked first (if enabled), then the explicit list, then the ranges;
	 * the first match wins and null arrays are skipped.
	 */
	private boolean isHttpPort(int destinationPort) {

		if (server2.commonHttpPortsEnabled && (destinationPort == 80 || destinationPort == 8080 || destinationPort == 443 || destinationPort == 8443)) {

			return true;

		} else if (server2.httpPorts != null) {

			for (int matchPort : server2.httpPorts) {

				if (matchPort == destinationPort) {

					return true;

				}

			}

		}

		if (server2.httpPortRanges != null) {

			// ranges are stored as consecutive low/high pairs
			for (int i=1; i<server2.httpPortRanges.length; i+=2) {

				// i starts at 1 and steps by 2, so [i-1] is the low bound and [i] the high bound;
				// {8000, 8099} matches 8050, and an odd trailing element is never read.
				if (server2.httpPortRanges[i-1] <= destinationPort && server2.httpPortRanges[i] >= destinationPort) {

					return true;

				}

			}

		}

		return false;

	}

	private void connectViaHttp (final ClientSocketInfo client, final DataOutputStream out, String hostname, InetAddress host, int port, int version) throws ProxyException, IOException {

		// Success is sent before any upstream connection exists, using the client socket's local
		// endpoint, because the client sends its HTTP request only after this reply.
		writeSocks5Reply(out, client.getLocalAddress(), client.getLocalPort(), version);

		DirectHttpProxyHandler h = new DirectHttpProxyHandler (server, Connection.Route.SOCKS_HTTP, host, hostname, port);

		h.handle(client);

	}

	private void connectDirect (final ClientSocketInfo client, final DataOutputStream out, String hostname, InetAddress host, int port, int version) {

		// No reply is written here; ConnectCallback answers the client once the tunnel handler
		// reports a ready socket or calls onFinished.
		ConnectTunnelHandler h = new ConnectTunnelHandler (server, Connection.Route.SOCKS, new ConnectCallback(this, out, version), host, hostname, port);

		h.handle(client);

	}

	// statics

	static void writeSocks5Reply (DataOutputStream out, InetAddress localAddress, int localPort, int version) throws IOException {

		if (version == 5) {

			out.writeByte(5); // version
			out.writeByte(0); // status = 0
			out.writeByte(0); // reserved

			byte[] raw = localAddress.getAddress();
			if (raw.length == 4 ) {
				out.writeByte(1);
			} else if (raw.length == 16 ) {
				out.writeByte(4);
			} else {
				throw new IOException ("Unsupported localAddress byte length: " + raw.length);
			}

			out.write(raw);
			out.writeShort(localPort);

		} else {

			// A SOCKS4 reply is 8 bytes: a zero version byte, code 90 for granted, the port, then
			// the first four address bytes.
			out.writeByte(0);
			out.writeByte(90);
			out.writeShort(localPort);
			out.write(localAddress.getAddress(), 0, 4);

		}

		out.flush();

	}

	static void writeRefusedReply (DataOutputStream out, int version) throws IOException {

		// Refusals carry a zero IPv4 address and port; the SOCKS5 form uses status 5 and the
		// SOCKS4 form uses code 91.
		if (version == 5) {

			out.writeByte(5); // version
			out.writeByte(5); // status: refused
			out.writeByte(0); // reserved
			out.writeByte(1); // addr type
			out.writeInt(0);  // no IPv4 address
			out.writeShort(0); // no port
						
		} else {

			out.writeByte(0);
			out.writeByte(91);
			out.writeShort(0);
			out.writeInt(0);			

		}

		out.flush();

	}

}
