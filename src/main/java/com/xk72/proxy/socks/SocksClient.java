/*
 * Opens a connection through an upstream SOCKS5 proxy and returns the socket once the proxy has
 * tunneled it to the destination. connect runs the whole exchange in one pass over the same
 * streams: method negotiation, then optional username/password sub-negotiation, then the CONNECT
 * request, then parsing of the proxy's reply. The proxy address and port come from the
 * constructor. Both credentials must be set before connect for password auth to be offered.
 * createSocket is the one point where the raw socket is opened, so a subclass can change how that
 * happens.
 */
package com.xk72.proxy.socks;

import com.xk72.proxy.LocalBindingSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class SocksClient {

	/**
	 * Method 0 is no authentication and 2 is username/password; command 1 is CONNECT, and reply
	 * code 0 means success for both the main reply and the password status.
	 */
	private static int SOCKS_VERSION = 5;
	private static int AUTH_NONE = 0;
	private static int AUTH_PASSWORD = 2;

	private static int CMD_CONNECT = 1;
	private static int REPLY_SUCCEEDED = 0;

	/**
	 * Only a constructor sets these from outside, since their setters are private; the no-argument
	 * form leaves the address null and the port 0.
	 */
	private InetAddress proxyAddress;
	private int proxyPort;

	private String username, password;

	public SocksClient () {
		this (null, 0);
	}

	public SocksClient (InetAddress proxyAddress, int proxyPort) {
		
		this.proxyAddress = proxyAddress;
		this.proxyPort = proxyPort;
	}

	// methods	

	public final LocalBindingSocket connect (String localAddress, InetAddress host, String hostname, int port) throws IOException {

		// The TCP connection goes to the proxy; the destination is sent later inside the CONNECT
		// request.
		LocalBindingSocket s = createSocket(localAddress, getProxyAddress(), hostname, getProxyPort());

		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());

		out.writeByte(SOCKS_VERSION);
		// Password auth is offered only when both credentials are non-null, giving the greeting 05
		// 02 00 02; otherwise it is 05 01 00.
		if (getUsername() != null && getPassword() != null) {
			out.writeByte(2); // support 2 auth methods (none and password)
			out.writeByte(AUTH_NONE);
			out.writeByte(AUTH_PASSWORD);
		} else {
			out.writeByte(1);
			out.writeByte(AUTH_NONE);
		}

		out.flush();

		int version, method = -1;
		if ( (version = in.readUnsignedByte()) != SOCKS_VERSION) {
			throw new IOException("External SOCKS proxy version is incompatible: " + version);
		}

		// Any method other than 0 or 2 ends the connect, including the 0xFF reply that means no
		// offered method was acceptable.
		if ( (method = in.readUnsignedByte()) != AUTH_NONE && method != AUTH_PASSWORD) {
			throw new IOException("Authentication required for external SOCKS proxy: " + method);
		}

		int procedureVersion;
		if (method == AUTH_PASSWORD) {

			// The frame is version 1, then each credential as a one-byte length followed by its
			// bytes; writeBytes sends only the low byte of each char.
			out.writeByte(1); // auth sub-negotiation version
			out.writeByte(getUsername().length());
			out.writeBytes(getUsername());

			out.writeByte(getPassword().length());
			out.writeBytes(getPassword());

			out.flush();

			// The two-byte reply's version is read only to move the stream forward, and any
			// nonzero status aborts.
			procedureVersion = in.readUnsignedByte();
			int result;
			if ( (result = in.readUnsignedByte()) != REPLY_SUCCEEDED) {
				throw new IOException("Authentication failed for external SOCKS proxy");
			}

		}

		out.writeByte(SOCKS_VERSION);
		out.writeByte(CMD_CONNECT);
		out.writeByte(0);

		// write destination address
		if (host != null) {
			// A resolved address wins over the name: type 1 with 4 bytes for IPv4, or type 4 with
			// 16 bytes for IPv6. Only when host is null is the name sent, as type 3 with a
			// one-byte length, so the proxy resolves it.
			if (host instanceof Inet4Address) {
				out.writeByte(1);
				out.write (host.getAddress());
			}
			else if (host instanceof Inet6Address) {
				out.writeByte(4);
				out.write (host.getAddress());
			}
			else {
				throw new IllegalArgumentException ("Invalid host address class provided to SOCKSProxyClient: " + host.getClass().getName());
			}
		} else if (hostname != null) {
			out.writeByte(3);
			out.writeByte(hostname.length());
			out.writeBytes(hostname);
		} else {
			throw new IllegalArgumentException ("Neither host address or name were provided to SOCKSProxyClient");
		}

		// write destination port
		out.writeShort(port);

		// flush the whole system request
		out.flush();

		// ignore the reply version
		version = in.readUnsignedByte();

		// the reply/status code
		int status = in.readUnsignedByte();
		if (status != REPLY_SUCCEEDED) {

			switch (status) {
				case 1:  throw new IOException("External SOCKS proxy reports: general SOCKS server failure"); 
				case 2:  throw new IOException("External SOCKS proxy reports: connection not allowed by ruleset");
				case 3:  throw new IOException("External SOCKS proxy reports: Network unreachable");
				case 4:  throw new IOException("External SOCKS proxy reports: Host unreachable");
				case 5:  throw new IOException("External SOCKS proxy reports: Connection refused");
				case 6:  throw new IOException("External SOCKS proxy reports: TTL expired");
				case 7:  throw new IOException("External SOCKS proxy reports: Command not supported");
				case 8:  throw new IOException("External SOCKS proxy reports: Address type not supported");
				case 9:  throw new IOException("External SOCKS proxy reports: unknown error: " + status); 
				default: throw new IOException("External SOCKS proxy rejected connection with status: " + status);
		    }

		}

		// ignore the reserved byte
		in.readUnsignedByte();

		// the address type of the next field
		status = in.readUnsignedByte();

		int len;
		// The bound address is discarded, but its length depends on its type, so it must be read
		// in full; an IPv4 reply totals 10 bytes (4 header, 4 address, 2 port). Any byte left
		// unread would appear at the start of the tunneled data.
		switch (status) {

			case 1: // IPv4: 4 octets

				in.readUnsignedByte();
				in.readUnsignedByte();
				in.readUnsignedByte();
				in.readUnsignedByte();

				break;

			case 3: // domain: first octet indicates length

				len = in.readUnsignedByte();
				for (int i=0; i<len; i++) {
					in.readUnsignedByte();
				}

				break;

			case 4: // IPv6: 16 octets

				for (int i=0; i<16; i++) {
					in.readUnsignedByte();
				}

				break;
		   
		   default:
			   
			   throw new IOException("Unsupported address type in connect reply: " + status);

		}

		// finally, read and ignore the two port bytes
		in.readUnsignedShort();

		return s;
	}

	/**
	 * This hook opens the proxy connection; the base version connects using only host and port.
	 */
	protected LocalBindingSocket createSocket (String localAddress, InetAddress host, String hostname, int port) throws IOException {

		return new LocalBindingSocket(host, port);

	}

	// accessors

	private String getPassword() {
		return password;
	}

	public final void setPassword (String password) {
		this.password = password;
	}

	private String getUsername() {
		return username;
	}

	public final void setUsername (String username) {
		this.username = username;
	}

	private InetAddress getProxyAddress() {
		return proxyAddress;
	}

	private void setProxyAddress (InetAddress proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	private int getProxyPort() {
		return proxyPort;
	}

	private void setProxyPort (int proxyPort) {
		this.proxyPort = proxyPort;
	}

}
