/*
 * Holds the state of one proxied HTTP transaction as a mutable event: request and response headers
 * and sizes, timing points, client, remote and upstream proxy addresses, TLS negotiation details,
 * and free-form attributes and tags. The URL is kept as separate protocol, host, port, path and
 * query fields. The path, query and file setters each rebuild file from path and query, and
 * toString, toURL and toLocation assemble the URL back from the parts. Changing a host, port or
 * protocol that is already set to a different value latches the mapped flag. An event is started
 * from a client connection or from an earlier event, filled in through setters, and can be cloned
 * shallowly or take its TLS details from another event.
 */
package com.xk72.proxy;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.proxy.ssl.SSLExtension;

import java.net.InetAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object.clone is used, so a clone shares the attributes map, headers, lists, arrays and
 * connection with the original; only the field values themselves are copied.
 */
public class ProxyEvent extends EventObject implements Cloneable {
	/**
	 * Timing points of the exchange; endTime can also be set just once through
	 * setTransactionEndIfUnset.
	 */
	private Date
		startTime,
		endTime,
		requestBeginTime,
		requestCompleteTime,
		responseBeginTime;
	/**
	 * Boxed so each stays null until a setter supplies a value; nothing in this class computes
	 * them.
	 */
	private Long
		dnsDuration,
		connectDuration,
		sslDuration,
		clientSslDuration;
	private boolean
		keptAlive,
		clientKeptAlive;
	private Fields
		requestHeader;
	private long
		requestSize;
	private int
		requestHeaderSize,
		requestHandshakeSize;
	private Fields
		responseHeader;
	private int
		responseHeaderSize,
		responseHandshakeSize;
	private long
		responseSize;
	private String
		host,
		originalHost;
	/**
	 * port starts at 0 while defaultPort starts at -1; getPortOrDefault and toString treat -1 as
	 * no explicit port.
	 */
	private int
		port,
		defaultPort = -1;
	/**
	 * file is derived: buildFile recomputes it from path and query, and setFile splits it back
	 * into them.
	 */
	private String
		path,
		file,
		query,
		method,
		protocol;
	/**
	 * Set by setHost, setPort and setProtocol when a value already present changes; no method
	 * clears it.
	 */
	private boolean
		mapped;
	private Exception
		exception;
	private InetAddress
		clientAddress,
		clientLocalAddress;
	private int
		clientPort,
		clientLocalPort,
		remotePort,
		remoteLocalPort;
	private String
		protocolVersion;
	private InetAddress
		remoteAddress;
	private String
		externalProxyProtocol;
	private InetAddress
		proxyAddress;
	private int
		proxyPort;
	/**
	 * The length is stored separately and is not checked against the array size here.
	 */
	private byte[]
		receivingBuffer;
	private int
		receivingBufferLength;
	/**
	 * Final, so after clone both copies hold the same map instance; values may be single objects
	 * or the lists built by addToListAttribute.
	 */
	private final Map<Object, Object>
		attributes = new HashMap<Object, Object>();
	/**
	 * Assigned only by the two init methods.
	 */
	private Connection
		connection;
	private ProxyEventStatus
		status;
	/**
	 * The want and buffer flags can only be switched on: their setters take no argument and
	 * nothing resets them.
	 */
	private boolean
		requestBodyDecoded,
		responseBodyDecoded,
		wantResponseBodyDecoded,
		bufferResponseBody,
		bufferRequestBody;
	private boolean
		tunnel,
		webSocket;
	private String
		cipherSuite,
		clientCipherSuite,
		sslProtocol,
		proposedSslProtocol,
		clientSslProtocol,
		clientProposedSslProtocol;
	/**
	 * Arrays and lists here are stored and returned as given, without copying.
	 */
	private byte[]
		sslSessionID,
		clientSslSessionID,
		proposedSslSessionID,
		clientProposedSslSessionID;
	private String
		alpnProtocol;
	private List<String>
		proposedCipherSuites,
		clientProposedCipherSuites,
		proposedAlpnProtocols,
		clientProposedAlpnProtocols;
	private List<Certificate>
		clientCerts,
		certs;
	private List<SSLExtension>
		clientProposedExtensions,
		clientExtensions,
		proposedExtensions,
		serverExtensions;
	private byte
		sslAlert;
	private Map<String, String>
		connectionAttributes;
	private Set<String>
		tags;

	public static final String
		NOTES_ATTRIBUTE = "com.xk72.charles.NOTES";

	/**
	 * The source must be non-null, as EventObject rejects a null source with
	 * IllegalArgumentException.
	 */
	public ProxyEvent(EventSource source) {
		super(source);
	}

	/**
	 * Binds the event to the accepting connection and copies both ends of the client socket from
	 * info. The connection attribute records the connection's identity hash, so events sharing one
	 * connection carry the same "#" value.
	 */
	public void initWithClientConnection(Connection conn, ClientSocketInfo info) {
		connection = conn;
		setClientAddress(info.getRemoteAddress());
		setClientPort(info.getRemotePort());
		setClientLocalAddress(info.getLocalAddress());
		setClientLocalPort(info.getLocalPort());
		setConnectionAttribute("Client Connection", "#" + System.identityHashCode(connection));
	}

	/**
	 * Starts an event for a further transaction: takes the client endpoints and default port from
	 * fromEvent but none of its URL, headers, timings or TLS fields, which must be set again.
	 */
	public void initWithTransaction(Connection conn, ProxyEvent fromEvent) {
		connection = conn;
		setClientAddress(fromEvent.getClientAddress());
		setClientPort(fromEvent.getClientPort());
		setClientLocalAddress(fromEvent.getClientLocalAddress());
		setClientLocalPort(fromEvent.getClientLocalPort());
		setDefaultPort(fromEvent.getDefaultPort());
		setConnectionAttribute("Client Connection", "#" + System.identityHashCode(connection));
	}

	public Connection getConnection() {
		return connection;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (method != null) {
			sb.append(method);
			sb.append(" ");
		}
		if (protocol != null) {
			sb.append(protocol);
			sb.append("://");
		}
		sb.append(host);
		if (port != -1) {
			sb.append(":");
			sb.append(port);
		}
		if (file != null) {
			sb.append(file);
		}
		return sb.toString();
	}

	public URL toURL() {
		// Passes an empty string for a null file and uses the raw port, which may be -1, whereas
		// toLocation resolves the default port.
		return UrlUtil.createURL(protocol, host, port, file != null ? file : "");
	}

	public Location toLocation() {
		// Hands over path and query separately rather than the combined file.
		return new Location(protocol, host, getPortOrDefault(), path, query);
	}

	public Object clone() {
		try {
			// Shallow copy; the class implements Cloneable, so the catch branch is not reached
			// through Object.clone, and it would be rethrown unchecked.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("ProxyTransactionEvent could not clone itself: " + e);
		}
	}

	public int getPortOrDefault() {
		int p;
		// Port -1 with default port 443 gives 443; port 8080 wins over any default; if both are
		// -1, -1 is returned.
		if ((p = getPort()) != -1) {
			return p;
		} else {
			return getDefaultPort();
		}
	}

	public Date getStartTime() {
		return this.startTime;
	}

	public void setStartTime(Date time) {
		this.startTime = time;
	}

	public Date getEndTime() {
		return this.endTime;
	}

	public void setEndTime(Date time) {
		this.endTime = time;
	}

	public void setTransactionEndIfUnset(Date time) {
		// Keeps the first end time recorded, so later calls leave it alone; setEndTime overwrites
		// unconditionally.
		if (endTime == null) {
			endTime = time;
		}
	}

	public Date getRequestBeginTime() {
		return requestBeginTime;
	}

	public void setRequestBeginTime(Date t0) {
		requestBeginTime = t0;
	}

	public Date getRequestCompleteTime() {
		return requestCompleteTime;
	}

	public void setRequestCompleteTime(Date t1) {
		requestCompleteTime = t1;
	}

	public Date getResponseBeginTime() {
		return responseBeginTime;
	}

	public void setResponseBeginTime(Date t2) {
		responseBeginTime = t2;
	}

	public Fields getRequestHeader() {
		return this.requestHeader;
	}

	public void setRequestHeader(Fields requestHeader) {
		this.requestHeader = requestHeader;
	}

	public Fields getResponseHeader() {
		return this.responseHeader;
	}

	public void setResponseHeader(Fields responseHeader) {
		this.responseHeader = responseHeader;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String newHost) {
		// A first assignment onto null does not mark the event as mapped, nor does setting the
		// same host again; only a real change, such as "a" to "b", does.
		if (host != null && !host.equals(newHost)) {
			this.mapped = true;
		}
		host = newHost;
	}

	public String getOriginalHost() {
		return originalHost;
	}

	public void setOriginalHost(String originalHost) {
		this.originalHost = originalHost;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int newPort) {
		// Only a change between two real ports counts: 80 to 8080 marks mapped, while a change
		// from the initial 0 or a change to -1 does not.
		if (newPort != -1 && port > 0 && port != newPort) {
			this.mapped = true;
		}
		port = newPort;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String newProtocol) {
		// Same rule as setHost: only replacing a non-null protocol with a different one marks
		// mapped.
		if (protocol != null && !protocol.equals(newProtocol)) {
			mapped = true;
		}
		protocol = newProtocol;
	}

	public boolean isMapped() {
		return mapped;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String newPath) {
		// The query is kept, so file becomes the new path plus any existing query.
		path = newPath;
		buildFile();
	}

	/**
	 * Keeps file consistent with path and query: "/a" and "x=1" give "/a?x=1", a null path with
	 * "x=1" gives "?x=1", and both null give null.
	 */
	private void buildFile() {
		if (path != null) {
			if (query != null) {
				file = path + "?" + query;
			} else {
				file = path;
			}
		} else if (query != null) {
			file = "?" + query;
		} else {
			file = null;
		}
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		if (file != null) {
			int pos;
			// Splits at the first '?': "/a?b?c" gives path "/a" and query "b?c", and "?x" gives an
			// empty path and query "x".
			if ((pos = file.indexOf('?')) != -1) {
				path = file.substring(0, pos);
				query = file.substring(pos + 1);
			} else {
				path = file;
				query = null;
			}
		} else {
			path = null;
			query = null;
		}
		// For any non-null input, the rebuilt file equals the given string, and path and query
		// stay consistent for later setPath or setQuery calls.
		buildFile();
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String newQuery) {
		// The path is kept; a null query drops the '?' part from file.
		query = newQuery;
		buildFile();
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String newMethod) {
		this.method = newMethod;
	}

	public Exception getException() {
		return exception;
	}
	public void setException(Exception e) {
		this.exception = e;
	}

	public InetAddress getClientAddress() {
		return clientAddress;
	}
	public void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	public String getProtocolVersion() {
		return this.protocolVersion;
	}
	public void setProtocolVersion(String ver) {
		this.protocolVersion = ver;
	}

	public InetAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	public void setRemoteAddress(InetAddress addr) {
		this.remoteAddress = addr;
	}

	public String getExternalProxyProtocol() {
		return externalProxyProtocol;
	}

	public void setExternalProxyProtocol(String externalProxyProtocol) {
		this.externalProxyProtocol = externalProxyProtocol;
	}

	public InetAddress getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(InetAddress proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public int getDefaultPort() {
		return this.defaultPort;
	}

	public void setDefaultPort(int port) {
		this.defaultPort = port;
	}

	public long getRequestSize() {
		return this.requestSize;
	}

	public void setRequestSize(long requestSize) {
		this.requestSize = requestSize;
	}

	public long getResponseSize() {
		return this.responseSize;
	}

	public void setResponseSize(long responseSize) {
		this.responseSize = responseSize;
	}

	public byte[] getReceivingBuffer() {
		return receivingBuffer;
	}

	public void setReceivingBuffer(byte[] b) {
		receivingBuffer = b;
	}

	public int getReceivingBufferLength() {
		return receivingBufferLength;
	}

	public void setReceivingBufferLength(int n) {
		receivingBufferLength = n;
	}

	public Object getAttribute(Object id) {
		return this.attributes.get(id);
	}

	/**
	 * Backed by a HashMap; a null value can be stored and then looks absent to getListAttribute
	 * and addToListAttribute.
	 */
	public void setAttribute(Object id, Object newAttribute) {
		this.attributes.put(id, newAttribute);
	}

	public void removeAttribute(Object id) {
		this.attributes.remove(id);
	}

	public List<?> getListAttribute(Object id) {
		Object existing;
		// Returns a stored list itself, so changes made through it alter the attribute, while a
		// single stored value comes back in an immutable singleton list; null means no attribute.
		if ((existing = getAttribute(id)) != null) {
			if (existing instanceof List) {
				return (List) existing;
			} else {
				return Collections.singletonList(existing);
			}
		}
		return null;
	}

	public void addToListAttribute(Object id, Object obj) {
		Object existing;
		// The first value is stored bare, the second turns the attribute into an ArrayList holding
		// both, and later values are appended to that list. A value that was already a List, even
		// one stored through setAttribute, is appended to in place.
		if ((existing = getAttribute(id)) != null) {
			if (existing instanceof List) {
				((List) existing).add(obj);
			} else {
				List l = new ArrayList();
				l.add(existing);
				l.add(obj);
				setAttribute(id, l);
			}
		} else {
			setAttribute(id, obj);
		}
	}

	public int getResponseHeaderSize() {
		return this.responseHeaderSize;
	}

	public void setResponseHeaderSize(int size) {
		this.responseHeaderSize = size;
	}

	public int getRequestHeaderSize() {
		return this.requestHeaderSize;
	}

	public void setRequestHeaderSize(int size) {
		this.requestHeaderSize = size;
	}

	public int getResponseHandshakeSize() {
		return this.responseHandshakeSize;
	}

	public void setResponseHandshakeSize(int size) {
		this.responseHandshakeSize = size;
	}

	public int getRequestHandshakeSize() {
		return this.requestHandshakeSize;
	}

	public void setRequestHandshakeSize(int size) {
		this.requestHandshakeSize = size;
	}

	public ProxyEventStatus getStatus() {
		return status;
	}

	public void setStatus(ProxyEventStatus s) {
		status = s;
	}

	public boolean isRequestBodyDecoded() {
		return requestBodyDecoded;
	}

	public void setRequestBodyDecoded(boolean flag) {
		this.requestBodyDecoded = flag;
	}

	public boolean isResponseBodyDecoded() {
		return responseBodyDecoded;
	}

	public void setResponseBodyDecoded(boolean flag) {
		this.responseBodyDecoded = flag;
	}

	public boolean isWantResponseBodyDecoded() {
		return wantResponseBodyDecoded;
	}

	public void setWantResponseBodyDecoded() {
		wantResponseBodyDecoded = true;
	}

	public boolean isBufferResponseBody() {
		return this.bufferResponseBody;
	}

	public void setBufferResponseBody() {
		this.bufferResponseBody = true;
	}

	public boolean isBufferRequestBody() {
		return this.bufferRequestBody;
	}

	public void setBufferRequestBody() {
		this.bufferRequestBody = true;
	}

	public int getClientPort() {
		return this.clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public int getRemotePort() {
		return this.remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public InetAddress getClientLocalAddress() {
		return clientLocalAddress;
	}

	public void setClientLocalAddress(InetAddress clientLocalAddress) {
		this.clientLocalAddress = clientLocalAddress;
	}

	public int getClientLocalPort() {
		return clientLocalPort;
	}

	public void setClientLocalPort(int clientLocalPort) {
		this.clientLocalPort = clientLocalPort;
	}

	public int getRemoteLocalPort() {
		return remoteLocalPort;
	}

	public void setRemoteLocalPort(int remoteLocalPort) {
		this.remoteLocalPort = remoteLocalPort;
	}

	public Long getDnsDuration() {
		return dnsDuration;
	}

	public void setDnsDuration(Long dnsDuration) {
		this.dnsDuration = dnsDuration;
	}

	public Long getConnectDuration() {
		return connectDuration;
	}

	public void setConnectDuration(Long connectDuration) {
		this.connectDuration = connectDuration;
	}

	public Long getSslDuration() {
		return sslDuration;
	}

	public void setSslDuration(Long sslDuration) {
		this.sslDuration = sslDuration;
	}

	public Long getClientSslDuration() {
		return clientSslDuration;
	}

	public void setClientSslDuration(Long clientSslDuration) {
		this.clientSslDuration = clientSslDuration;
	}

	public boolean isKeptAlive() {
		return keptAlive;
	}

	public void setKeptAlive(boolean keptAlive) {
		this.keptAlive = keptAlive;
	}

	public boolean isClientKeptAlive() {
		return clientKeptAlive;
	}

	public void setClientKeptAlive(boolean clientKeptAlive) {
		this.clientKeptAlive = clientKeptAlive;
	}

	public boolean isTunnel() {
		return this.tunnel;
	}

	public void setTunnel(boolean tunnel) {
		this.tunnel = tunnel;
	}

	public boolean isWebSocket() {
		return this.webSocket;
	}

	public void setWebSocket(boolean webSocket) {
		this.webSocket = webSocket;
	}

	public String getCipherSuite() {
		return cipherSuite;
	}

	public void setCipherSuite(String cipherSuite) {
		this.cipherSuite = cipherSuite;
	}

	public String getClientCipherSuite() {
		return clientCipherSuite;
	}

	public void setClientCipherSuite(String clientCipherSuite) {
		this.clientCipherSuite = clientCipherSuite;
	}

	public List<String> getClientProposedCipherSuites() {
		return clientProposedCipherSuites;
	}

	public void setClientProposedCipherSuites(List<String> proposedCipherSuites) {
		clientProposedCipherSuites = proposedCipherSuites;
	}

	public List<String> getProposedCipherSuites() {
		return proposedCipherSuites;
	}

	public void setProposedCipherSuites(List<String> proposedCipherSuites) {
		this.proposedCipherSuites = proposedCipherSuites;
	}

	public byte[] getSslSessionID() {
		return sslSessionID;
	}

	public void setSslSessionID(byte[] sslSessionID) {
		this.sslSessionID = sslSessionID;
	}

	public byte[] getClientSslSessionID() {
		return clientSslSessionID;
	}

	public void setClientSslSessionID(byte[] clientSslSessionID) {
		this.clientSslSessionID = clientSslSessionID;
	}

	public byte[] getProposedSslSessionID() {
		return proposedSslSessionID;
	}

	public void setProposedSslSessionID(byte[] proposedSslSessionID) {
		this.proposedSslSessionID = proposedSslSessionID;
	}

	public byte[] getClientProposedSslSessionID() {
		return clientProposedSslSessionID;
	}

	public void setClientProposedSslSessionID(byte[] clientProposedSslSessionID) {
		this.clientProposedSslSessionID = clientProposedSslSessionID;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getProposedSslProtocol() {
		return proposedSslProtocol;
	}

	public void setProposedSslProtocol(String proposedSslProtocol) {
		this.proposedSslProtocol = proposedSslProtocol;
	}

	public String getClientSslProtocol() {
		return clientSslProtocol;
	}

	public void setClientSslProtocol(String clientSslProtocol) {
		this.clientSslProtocol = clientSslProtocol;
	}

	public String getClientProposedSslProtocol() {
		return clientProposedSslProtocol;
	}

	public void setClientProposedSslProtocol(String clientProposedSslProtocol) {
		this.clientProposedSslProtocol = clientProposedSslProtocol;
	}

	public List<SSLExtension> getClientExtensions() {
		return clientExtensions;
	}

	public void setClientExtensions(List<SSLExtension> clientExtensions) {
		this.clientExtensions = clientExtensions;
	}

	public List<SSLExtension> getServerExtensions() {
		return serverExtensions;
	}

	public void setServerExtensions(List<SSLExtension> serverExtensions) {
		this.serverExtensions = serverExtensions;
	}

	public List<SSLExtension> getClientProposedExtensions() {
		return clientProposedExtensions;
	}

	public void setClientProposedExtensions(List<SSLExtension> clientProposedExtensions) {
		this.clientProposedExtensions = clientProposedExtensions;
	}

	public List<SSLExtension> getProposedExtensions() {
		return proposedExtensions;
	}

	public void setProposedExtensions(List<SSLExtension> proposedExtensions) {
		this.proposedExtensions = proposedExtensions;
	}

	public byte getSslAlert() {
		return sslAlert;
	}

	public void setSslAlert(byte sslAlert) {
		this.sslAlert = sslAlert;
	}

	public Map<String, String> getConnectionAttributes() {
		return  connectionAttributes;
	}

	public void setConnectionAttribute(String name, String value) {
		// Created on first use, so getConnectionAttributes returns null until this is called; the
		// LinkedHashMap keeps insertion order, and a repeated name replaces the value.
		if (connectionAttributes == null) {
			connectionAttributes = new LinkedHashMap<String, String>();
		}
		connectionAttributes.put(name, value);
	}

	public Set<String> getTags() {
		return tags;
	}

	public void addTag(String tag) {
		// Also lazy: getTags is null until the first addTag, and the LinkedHashSet drops
		// duplicates while keeping first-added order.
		if (tags == null) {
			tags = new LinkedHashSet<String>();
		}
		tags.add(tag);
	}

	public String getAlpnProtocol() {
		return alpnProtocol;
	}

	public void setAlpnProtocol(String alpnProtocol) {
		this.alpnProtocol = alpnProtocol;
	}

	public List<String> getClientProposedAlpnProtocols() {
		return clientProposedAlpnProtocols;
	}

	public void setClientProposedAlpnProtocols(List<String> clientProposedAlpnProtocols) {
		this.clientProposedAlpnProtocols = clientProposedAlpnProtocols;
	}

	public List<String> getProposedAlpnProtocols() {
		return proposedAlpnProtocols;
	}

	public void setProposedAlpnProtocols(List<String> proposedAlpnProtocols) {
		this.proposedAlpnProtocols = proposedAlpnProtocols;
	}

	public List<Certificate> getClientCertificates() {
		return clientCerts;
	}

	public void setClientCertificates(List<Certificate> clientCerts) {
		this.clientCerts = clientCerts;
	}

	public List<Certificate> getServerCertificates() {
		return this.certs;
	}

	public void setServerCertificates(List<Certificate> certs) {
		this.certs = certs;
	}

	public void setSslInfo(ProxyEvent event) {
		// Copies TLS details from event by reference, so lists, arrays and certificates are
		// shared. Handshake sizes, SSL durations and keep-alive flags are not copied.
		setCipherSuite(event.getCipherSuite());

		setClientProposedCipherSuites(event.getClientProposedCipherSuites());
		setClientCipherSuite(event.getClientCipherSuite());

		setProposedCipherSuites(event.getProposedCipherSuites());
		setSslSessionID(event.getSslSessionID());
		setClientSslSessionID(event.getClientSslSessionID());

		setProposedSslSessionID(event.getProposedSslSessionID());
		setClientProposedSslSessionID(event.getClientProposedSslSessionID());

		setSslProtocol(event.getSslProtocol());
		setProposedSslProtocol(event.getProposedSslProtocol());

		setClientSslProtocol(event.getClientSslProtocol());
		setClientProposedSslProtocol(event.getClientProposedSslProtocol());

		setAlpnProtocol(event.getAlpnProtocol());
		setClientProposedAlpnProtocols(event.getClientProposedAlpnProtocols());
		setProposedAlpnProtocols(event.getProposedAlpnProtocols());

		setServerCertificates(event.getServerCertificates());
		setClientCertificates(event.getClientCertificates());

		setClientProposedExtensions(event.getClientProposedExtensions());
		setClientExtensions(event.getClientExtensions());

		setProposedExtensions(event.getProposedExtensions());
		setServerExtensions(event.getServerExtensions());
		setSslAlert(event.getSslAlert());
	}
}
