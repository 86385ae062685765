/*
 * Holds one proxied exchange: request and response headers and bodies, URL parts, timings, byte
 * counts, TLS handshake details and WebSocket messages. A body is kept either as a plain array or,
 * when TransactionBody.fitsInMemory rejects it, in a TransactionBody buffer, and every body
 * accessor checks the buffer first. The URL is stored as path and query, with file rebuilt from
 * them after each change. Custom serialization copies buffered bodies into the array fields while
 * writing. Reading restores the buffers, moves values out of deprecated fields, recounts WebSocket
 * traffic and, for CONNECT, re-parses TLS handshake bytes from the bodies.
 */
package com.xk72.charles.model;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.chart.ContentEncodings;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http.HttpFieldsException;
import com.proxy.http.HttpUtils;
import com.xk72.proxy.io.HttpMessageParser;
import com.proxy.ssl.ClientHello;
import com.proxy.ssl.SSLExtension;
import com.proxy.ssl.SSLSnooper;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A leaf of the model tree. Many accessors synchronize on the instance because bodies, referees
 * and WebSocket messages can change while other threads read them.
 */
public class Transaction extends ModelNode implements LeafNode, Cloneable {
    private static final long serialVersionUID = -8299564089223892536L;

    /**
     * Holds the request method: getMethod and setMethod read and write this field, and readObject
     * compares it with "CONNECT".
     */
    private String scheme;
    private String protocolVersion;
    private String protocol;
    private String host;
    /**
     * Stays -1 when the URL named no port, and updateParsedRequestFields sets it to -1 when a
     * CONNECT target uses the protocol's default port. toString omits it in that case.
     */
    private int port = -1;
    /**
     * The port the connection really used; it is filled with the protocol default when port is -1.
     * readObject copies port into it when it was never set.
     */
    private int actualPort = -1;
    /**
     * Transient, so it is not written; readObject rebuilds path and query by passing the stored
     * file to setFile.
     */
    private transient String path;
    private transient String query;
    /**
     * Always path plus "?" plus query as rebuildFile forms it, or null when both parts are null.
     */
    private String file;
    private InetAddress remoteAddress;
    private int clientPort;

    private int clientLocalPort;

    private int remoteLocalPort;

    private Date startTime;
    private Date endTime;
    private Date requestBeginTime;
    private Date requestCompleteTime;
    private Date responseBeginTime;

    /**
     * Millisecond timestamps read only by readObject, which turns them into the Date fields when a
     * stream has no startTime.
     */
    @Deprecated
    private long transactionStart;

    private Long dnsDuration;
    private Long connectDuration;
    private Long sslDuration;

    @Deprecated
    private long transactionBeginRequest;

    @Deprecated
    private long transactionRequest;

    @Deprecated
    private long transactionResponse;

    @Deprecated
    private long transactionEnd;

    private Fields requestHeader;

    /**
     * Holds the body only while requestBodyBuffer is null; setRequestBody keeps at most one of the
     * two set.
     */
    private byte[] requestBody;

    /**
     * readObject moves a non-zero value from this int into requestSizeLong and then zeroes it.
     */
    @Deprecated
    private int requestSize;
    private long requestSizeLong;

    private int requestHeaderSize;
    private int requestHandshakeSize;

    private Fields responseHeader;

    private byte[] responseBody;

    @Deprecated
    private int responseSize;
    private long responseSizeLong;

    private int responseHeaderSize;
    private int responseHandshakeSize;

    private Exception exception;

    /**
     * Raw value of a ProxyEventStatus; setStatus stores 0 for null, and getStatus converts it back
     * through fromRawValue.
     */
    private int status;
    private List<Transaction> referees;
    private boolean requestBodyDecoded;
    private boolean responseBodyDecoded;
    private String notes;
    private Boolean keptAlive;
    private Boolean clientKeptAlive;
    private Boolean tunnel;
    private Boolean webSocket;
    private String cipherSuite;
    private String clientCipherSuite;
    private List<String> clientProposedCipherSuites;
    private List<String> proposedCipherSuites;
    private String sslProtocol;
    private String proposedSslProtocol;
    private String clientSslProtocol;
    private String clientProposedSslProtocol;
    private String alpnProtocol;
    private List<String> clientProposedAlpnProtocols;
    private List<String> proposedAlpnProtocols;
    private List<Certificate> certs;
    private List<Certificate> clientCerts;
    private byte[] sslSessionID;
    private byte[] clientSslSessionID;
    private byte[] proposedSslSessionID;
    private byte[] clientProposedSslSessionID;
    private List<SSLExtension> clientProposedExtensions;
    private List<SSLExtension> clientExtensions;
    private List<SSLExtension> proposedExtensions;
    private List<SSLExtension> serverExtensions;
    private byte sslAlert;
    private Map<String, String> connectionAttributes;
    /**
     * Volatile so a set created by addTag or replaced by setTags is seen by other threads; addTag
     * also locks on the set itself while adding.
     */
    private volatile Set<String> tags;
    /**
     * Created as a LinkedList by recordWebSocketMessage and trimmed from the front to
     * maxWebSocketMessages entries.
     */
    private List<WebSocketMessage> messages;
    /**
     * These four counters keep growing even after messages are trimmed from the list, so they can
     * exceed the list size.
     */
    private int messagesSent;
    private int messagesReceived;
    private int controlFramesSent;
    private int controlFramesReceived;
    /**
     * Null until a message is discarded, then TRUE; it is never reset to FALSE.
     */
    private Boolean messagesDropped;
    private InetAddress clientAddress;

    /**
     * Not transient, so it is serialized; readObject creates a new Flow when the stream carried
     * none.
     */
    Flow requestFlow = new Flow();

    Flow responseFlow = new Flow();

    /**
     * -1 means no limit, 0 means keep no messages, and a positive value caps the list length.
     */
    private transient int maxWebSocketMessages = -1;
    /**
     * Transient; writeObject copies its bytes into requestBody for the duration of the write.
     */
    transient TransactionBody requestBodyBuffer;
    transient TransactionBody responseBodyBuffer;
    transient long lastUpdateMillis;
    /**
     * Transient, so it is dropped by serialization; clearChannel also releases it.
     */
    private transient Connection interruptableChannel;

    /**
     * Delegates with a null channel, so getInterruptableChannel returns null for transactions
     * built this way.
     */
    public Transaction() {
        this(null);
    }

    public Transaction(Connection interruptableChannel) {
        CharlesContext charlesContext = CharlesContext.getInstance();
        // Reads the WebSocket message cap from the recording configuration, falling back to -1 (no
        // cap) when no CharlesContext exists.
        maxWebSocketMessages = charlesContext != null ? charlesContext.getConfiguration().getRecordingConfiguration().getMaxWebSocketMessages() : -1;
        this.interruptableChannel = interruptableChannel;
    }

    public Connection getInterruptableChannel() {
        return interruptableChannel;
    }

    public Flow getRequestFlow() {
        return requestFlow;
    }

    public Flow getResponseFlow() {
        return responseFlow;
    }

    public void clearChannel() {
        this.interruptableChannel = null;
    }

    @Override
    public void clear() {
        // Beyond the superclass state, this also drops the channel and clears both body buffers,
        // if present.
        super.clear();
        clearChannel();
        if (requestBodyBuffer != null) {
            requestBodyBuffer.clear();
        }
        if (responseBodyBuffer != null) {
            responseBodyBuffer.clear();
        }
    }

    /**
     * Buffered bodies live in transient fields, so their bytes are put into the serialized array
     * fields just for this write. They are then set back to null to restore the rule that only one
     * of the two holds a body. The lock keeps a concurrent setRequestBody or setResponseBody from
     * changing either one mid-write.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        synchronized (this) {
            if (requestBodyBuffer != null) {
                requestBody = requestBodyBuffer.getBytes();
            }
            if (responseBodyBuffer != null) {
                responseBody = responseBodyBuffer.getBytes();
            }

            s.defaultWriteObject();

            if (requestBodyBuffer != null) {
                requestBody = null;
            }
            if (responseBodyBuffer != null) {
                responseBody = null;
            }
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Passing the read arrays back through the setters re-applies the fitsInMemory check, so a
        // large body moves into a new buffer again.
        setRequestBody(requestBody);
        setResponseBody(responseBody);
        // Rebuilds the transient path and query from the serialized file.
        setFile(file);
        if (actualPort == -1) {
            actualPort = port;
        }

        // Moves an int size into the long field only when the long is still zero. For example,
        // requestSize 512 with requestSizeLong 0 becomes requestSizeLong 512 and requestSize 0.
        if (requestSizeLong == 0L && requestSize != 0) {
            requestSizeLong = requestSize;
            requestSize = 0;
        }

        if (responseSizeLong == 0L && responseSize != 0) {
            responseSizeLong = responseSize;
            responseSize = 0;
        }

        // Runs only for streams without Date timings: each non-zero millisecond field becomes the
        // matching Date.
        if (startTime == null) {
            if (transactionStart != 0L) {
                // When a request-complete time exists but no request-begin time, the start time is
                // used as the begin. For example, start 1000 and request 1200 give
                // requestBeginTime 1000.
                if (transactionBeginRequest == 0L && transactionRequest != 0L) {
                    transactionBeginRequest = transactionStart;
                }

                startTime = new Date(transactionStart);
                if (transactionEnd != 0L) {
                    endTime = new Date(transactionEnd);
                }
                if (transactionBeginRequest != 0L) {
                    requestBeginTime = new Date(transactionBeginRequest);
                }
                if (transactionRequest != 0L) {
                    requestCompleteTime = new Date(transactionRequest);
                }
                if (transactionResponse != 0L) {
                    responseBeginTime = new Date(transactionResponse);
                }
            }
        }

        if (requestFlow == null) {
            requestFlow = new Flow();
        }
        if (responseFlow == null) {
            responseFlow = new Flow();
        }

        // Counts are rebuilt only when all four are zero, so a stream that already carried counts
        // is not counted twice.
        if (messages != null && !messages.isEmpty() && messagesSent == 0 && messagesReceived == 0 && controlFramesSent == 0 && controlFramesReceived == 0) {
            for (WebSocketMessage message : messages) {
                if (message.getSource() == WebSocketMessage.Source.CLIENT) {
                    if (isControlFrame(message.getType())) {
                        controlFramesSent++;
                    } else {
                        messagesSent++;
                    }
                } else if (isControlFrame(message.getType())) {
                    controlFramesReceived++;
                } else {
                    messagesReceived++;
                }
            }
        }

        // For a CONNECT the request body is read as a TLS ClientHello to fill the client-proposed
        // protocol, session ID, ALPN list, cipher suites and extensions. The response body is then
        // read as TLS records fed to a TransactionSslListener.
        if ("CONNECT".equals(this.scheme)) {
            try (InputStream inputStream = getRequestBodyStream()) {
                ClientHello clientHello = SSLSnooper.readClientHello(new HttpMessageParser(inputStream));
                setClientProposedSslProtocol(clientHello.getVersion().getName());
                setClientProposedSslSessionID(clientHello.getSessionId());
                setClientProposedAlpnProtocols(clientHello.getAlpnProtocols() == null ? null : new ArrayList<>(clientHello.getAlpnProtocols()));
                List<String> clientProposedCipherSuites = Stream.of(clientHello.getCipherSuites()).map(suite -> suite.getName()).collect(Collectors.toList());
                setClientProposedCipherSuites(clientProposedCipherSuites);
                setClientProposedExtensions(clientHello.getExtensions());
            } catch (Exception e) {
                // ignore
            }

            try (InputStream inputStream = getResponseBodyStream()) {
                SSLSnooper.readRecords(new HttpMessageParser(inputStream), new TransactionSslListener(this));
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * Takes the buffer first, then the plain array; null when neither holds a body.
     */
    public byte[] getRequestBody() {
        return requestBodyBuffer != null ? requestBodyBuffer.getBytes() : requestBody;
    }

    /**
     * Returns the normalized Content-Encoding value of the header, or null when there is no
     * header.
     */
    private static String getContentEncoding(Fields header) {
        if (header != null) {
            String contentEncoding = header.getField("Content-Encoding");
            return ContentEncodings.normalizeEncoding(contentEncoding);
        }
        return null;
    }

    public String getRequestContentEncoding() {
        return getContentEncoding(requestHeader);
    }

    /**
     * True only when the header names an encoding and the body has not been marked as already
     * decoded.
     */
    public boolean isRequestBodyEncoded() {
        return getRequestContentEncoding() != null && !requestBodyDecoded;
    }

    /**
     * Decodes the whole body on every call; nothing is cached. A null body stays null.
     */
    public synchronized byte[] getDecodedRequestBody() throws IOException {
        if (isRequestBodyEncoded()) {
            byte[] requestBody = getRequestBody();
            return requestBody != null ? ContentEncodings.decode(requestBody, getRequestContentEncoding()) : null;
        }
        return getRequestBody();
    }

    /**
     * With a Content-Encoding header this is the decoded length: for example, a 300-byte gzip body
     * that inflates to 1200 bytes gives 1200. A decode failure reports 0. Without the header it
     * returns the stored body size.
     */
    public long getDecodedRequestSize() {
        if (getRequestContentEncoding() != null) {
            try {
                byte[] decodedRequest = getDecodedRequestBody();
                return decodedRequest == null ? 0L : decodedRequest.length;
            } catch (IOException e) {
                return 0L;
            }
        }
        return getRequestSize();
    }

    /**
     * Each call opens a new stream over the current body, which the caller must close. Null when
     * there is no body.
     */
    public synchronized InputStream getRequestBodyStream() {
        if (requestBodyBuffer != null) {
            return requestBodyBuffer.openStream();
        }
        if (requestBody != null) {
            return new ByteArrayInputStream(requestBody);
        }
        return null;
    }

    /**
     * Wraps the raw stream in a decoding stream only under the same condition as
     * isRequestBodyEncoded.
     */
    public synchronized InputStream getDecodedRequestBodyStream() throws IOException {
        String requestContentEncoding = getRequestContentEncoding();

        if (requestContentEncoding != null && !requestBodyDecoded) {
            InputStream stream = getRequestBodyStream();
            return stream != null ? ContentEncodings.decodeStream(stream, requestContentEncoding) : null;
        }

        return getRequestBodyStream();
    }

    /**
     * Asks the buffer when one exists, since requestBody is then null even though a body is
     * present.
     */
    public synchronized boolean hasRequestBody() {
        if (requestBodyBuffer != null) {
            return requestBodyBuffer.hasBody();
        }
        return requestBody != null;
    }

    public synchronized byte[] getResponseBody() {
        return responseBodyBuffer != null ? responseBodyBuffer.getBytes() : responseBody;
    }

    public String getResponseContentEncoding() {
        return getContentEncoding(responseHeader);
    }

    public boolean isResponseBodyEncoded() {
        return getResponseContentEncoding() != null && !responseBodyDecoded;
    }

    /**
     * Mirrors getDecodedRequestBody for the response side.
     */
    public synchronized byte[] getDecodedResponseBody() throws IOException {
        if (isResponseBodyEncoded()) {
            byte[] responseBody = getResponseBody();
            return responseBody != null ? ContentEncodings.decode(responseBody, getResponseContentEncoding()) : null;
        }
        return getResponseBody();
    }

    /**
     * Same rule as getDecodedRequestSize: decoded length when an encoding header exists, 0 on
     * decode failure, otherwise the stored size.
     */
    public long getDecodedResponseSize() {
        if (getResponseContentEncoding() != null) {
            try {
                byte[] decodedResponse = getDecodedResponseBody();
                return decodedResponse == null ? 0 : decodedResponse.length;
            } catch (IOException ex) {
                return 0;
            }
        } else {
            return getResponseSize();
        }
    }

    /**
     * A fresh stream per call, owned and closed by the caller; null without a body.
     */
    public synchronized InputStream getResponseBodyStream() {
        if (responseBodyBuffer != null) {
            return responseBodyBuffer.openStream();
        }
        if (responseBody != null) {
            return new ByteArrayInputStream(responseBody);
        }
        return null;
    }

    /**
     * Decodes on the fly only when an encoding is named and the body is not flagged as decoded.
     */
    public synchronized InputStream getDecodedResponseBodyStream() throws IOException {
        String responseContentEncoding = getResponseContentEncoding();

        if (responseContentEncoding != null && !responseBodyDecoded) {
            InputStream stream = getResponseBodyStream();
            return stream != null ? ContentEncodings.decodeStream(stream, responseContentEncoding) : null;
        }

        return getResponseBodyStream();
    }

    /**
     * Prefers the buffer's answer, since responseBody is null whenever a buffer is in use.
     */
    public boolean hasResponseBody() {
        if (responseBodyBuffer != null) {
            return responseBodyBuffer.hasBody();
        }
        return responseBody != null;
    }

    public String getFileName() {
        if (path != null && file != null) {
            // Cuts file after the last '/' of path, so the query stays attached. For example, path
            // "/a/b.html" and file "/a/b.html?x=1" give "b.html?x=1". A path without '/' gives
            // index -1 and the whole file.
            int endOfPath = path.lastIndexOf('/');
            return file.substring(endOfPath + 1);
        }
        return file;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        if (protocol != null) {
            stringBuffer.append(protocol);
            stringBuffer.append("://");
        }
        stringBuffer.append(host);
        if (port != -1) {
            stringBuffer.append(":");
            stringBuffer.append(port);
        }
        if (file != null) {
            stringBuffer.append(file);
        }
        return stringBuffer.toString();
    }

    public URL toURL() {
        // Missing protocol or file become empty strings before the URL is built.
        return UrlUtil.createURL(protocol != null ? protocol : "", host, port, file != null ? file : "");
    }

    /**
     * Sets the URL for this transaction. If the URL does not contain a port number then <code>getPort()</code> will return -1.
     *
     * @see #getActualPort()
     */
    public void setURL(URL url) {
        setProtocol(url.getProtocol());
        setHost(url.getHost());
        setPort(url.getPort());
        // setFile splits the URL's file into path and query.
        setFile(url.getFile());
    }

    @Override
    public Location toLocation() {
        // Uses actualPort, so the default port is filled in here, unlike toString, which uses
        // port.
        return new Location(protocol, host, getActualPort(), path, query);
    }

    public boolean isHttp() {
        // The comparison is case-sensitive, so only lower-case "http" and "https" count.
        return protocol != null && (protocol.equals("http") || protocol.equals("https"));
    }

    public int getResponseStatus() {
        // Returns 0 when there is no response header or it is not HttpFields.
        if (responseHeader != null && responseHeader instanceof HttpFields) {
            return ((HttpFields) responseHeader).getResponseStatus();
        }
        return 0;
    }

    public String getResponseProtocolVersion() {
        if (responseHeader != null && responseHeader instanceof HttpFields) {
            try {
                // Returns null when the status line cannot be parsed.
                return ((HttpFields) responseHeader).getResponseProtocolVersion();
            } catch (ProxyException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object clone() {
        Transaction clone;
        try {
            // super.clone copies fields shallowly; deepClone then copies headers and collections,
            // and clearing the parent detaches the copy from the tree.
            clone = (Transaction) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Clone Not Supported");
        }
        clone.deepClone();
        clone.setParent(null);
        return clone;
    }

    @Override
    protected void deepClone() {
        // Body arrays, body buffers, certificates, session IDs and flows are not copied here, so
        // the clone shares them with the original. The referee and message lists are new, but
        // their elements are shared.
        super.deepClone();

        if (requestHeader != null) {
            requestHeader = requestHeader.clone();
        }

        if (responseHeader != null) {
            responseHeader = responseHeader.clone();
        }

        if (referees != null) {
            referees = new ArrayList<>(referees);
        }

        if (messages != null) {
            messages = new ArrayList<>(messages);
        }

        if (connectionAttributes != null) {
            connectionAttributes = new LinkedHashMap<>(connectionAttributes);
        }

        if (tags != null) {
            tags = new LinkedHashSet<>(tags);
        }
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

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getRequestBeginTime() {
        return requestBeginTime;
    }

    public void setRequestBeginTime(Date requestBeginTime) {
        this.requestBeginTime = requestBeginTime;
    }

    public Date getRequestCompleteTime() {
        return requestCompleteTime;
    }

    public void setRequestCompleteTime(Date requestCompleteTime) {
        this.requestCompleteTime = requestCompleteTime;
    }

    public Date getResponseBeginTime() {
        return responseBeginTime;
    }

    public void setResponseBeginTime(Date responseBeginTime) {
        this.responseBeginTime = responseBeginTime;
    }

    public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields requestHeader) {
        this.requestHeader = requestHeader;
    }

    public synchronized void setRequestBody(byte[] requestBody) {
        // A null body clears both holders. A body that fails fitsInMemory goes into a new
        // TransactionBody and the array field becomes null; otherwise the array is kept and any
        // old buffer is dropped.
        if (requestBody != null && !TransactionBody.fitsInMemory(requestBody)) {
            this.requestBody = null;
            requestBodyBuffer = new TransactionBody(requestBody);
        } else {
            this.requestBody = requestBody;
            requestBodyBuffer = null;
        }
    }

    public Fields getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Fields responseHeader) {
        this.responseHeader = responseHeader;
    }

    public synchronized void setResponseBody(byte[] responseBody) {
        // Same split as setRequestBody: exactly one holder is set for a non-null body, and neither
        // for null.
        if (responseBody != null && !TransactionBody.fitsInMemory(responseBody)) {
            this.responseBody = null;
            responseBodyBuffer = new TransactionBody(responseBody);
        } else {
            this.responseBody = responseBody;
            responseBodyBuffer = null;
        }
    }

    public String getMethod() {
        return scheme;
    }

    public void setMethod(String method) {
        this.scheme = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getActualPort() {
        return actualPort;
    }

    public void setActualPort(int actualPort) {
        this.actualPort = actualPort;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // Keeps file in step with the new path.
        rebuildFile();
    }

    /**
     * Joins the parts: path "/a" and query "x=1" give "/a?x=1"; query alone gives "?x=1"; both
     * null give null. An empty query still adds "?", since only null is checked.
     */
    private void rebuildFile() {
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
            // Splits at the first '?', so "/a?b?c" gives path "/a" and query "b?c". rebuildFile
            // then produces the same string again.
            int queryIndex = file.indexOf('?');
            if (queryIndex != -1) {
                this.path = file.substring(0, queryIndex);
                this.query = file.substring(queryIndex + 1);
            } else {
                this.path = file;
                this.query = null;
            }
        } else {
            this.path = null;
            this.query = null;
        }
        rebuildFile();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
        // Keeps file in step with the new query.
        rebuildFile();
    }

    public void updateParsedRequestFields() throws Fields.ParseException, HttpFieldsException {
        // Expects the request header to be HttpFields; any other Fields type fails this cast.
        HttpFields header = (HttpFields) getRequestHeader();

        // An empty header resets every URL field to null or -1, leaving no stale values from an
        // earlier parse.
        if (header.isEmpty()) {
            setMethod(null);
            setProtocolVersion(null);
            setProtocol(null);
            setHost(null);
            setPort(-1);
            setActualPort(-1);
            setFile(null);
            return;
        }

        String method = header.getRequestMethod();
        setMethod(method);
        setProtocolVersion(header.getRequestProtocolVersion());

        String location = header.getRequestString();
        if (method.equals("CONNECT")) {
            // A CONNECT target is host:port, split at the last colon so an IPv6 form such as
            // "[::1]:443" keeps its inner colons in the host. A missing colon raises
            // ParseException, and a non-numeric port makes parseInt throw.
            int colon = location.lastIndexOf(':');

            if (colon == -1) {
                throw new Fields.ParseException("CONNECT request didn't include a port: " + location);
            }

            String host = location.substring(0, colon);
            int port = Integer.parseInt(location.substring(colon + 1));

            // A CONNECT is recorded as https with no file. actualPort keeps the real number, while
            // port becomes -1 when it equals https's default, for example 443.
            setProtocol("https");
            setHost(host);
            setPort(port);
            setActualPort(port);
            setFile(null);

            try {
                int defaultPort = HttpUtils.defaultPort(getProtocol());
                if (defaultPort == port) {
                    setPort(-1);
                }
            } catch (HttpUtils.UnsupportedProtocolException e) {
                // An unsupported protocol just leaves port as given.
                return;
            }

        } else {
            URL url = null;
            if (location.startsWith("/")) {
                String urlString = getProtocol() + "://" + header.getHost() + location;
                try {
                    url = UrlUtil.parseURL(urlString);
                } catch (MalformedURLException e) {
                    throw new Fields.ParseException("Malformed request URL \"" + urlString + "\"");
                }
            } else {
                try {
                    url = UrlUtil.parseURL(location);
                } catch (MalformedURLException e) {
                    throw new Fields.ParseException("Malformed request URL \"" + location + "\"");
                }
            }
            setProtocol(url.getProtocol());
            setHost(url.getHost());
            int port = url.getPort();
            setPort(port);
            // A URL without a port gives -1 here; actualPort then takes the scheme default from
            // UrlUtil.
            if (port < 0) {
                setActualPort(UrlUtil.getDefaultPort(url));
            } else {
                setActualPort(port);
            }
            setFile(url.getFile());
        }
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public long getRequestSize() {
        return requestSizeLong;
    }

    public void setRequestSize(long requestSize) {
        this.requestSizeLong = requestSize;
    }

    public int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    public void setRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
    }

    public int getRequestHandshakeSize() {
        return requestHandshakeSize;
    }

    public void setRequestHandshakeSize(int requestHandshakeSize) {
        this.requestHandshakeSize = requestHandshakeSize;
    }

    public long getResponseSize() {
        return responseSizeLong;
    }

    public void setResponseSize(long responseSize) {
        this.responseSizeLong = responseSize;
    }

    public int getResponseHeaderSize() {
        return responseHeaderSize;
    }

    public void setResponseHeaderSize(int responseHeaderSize) {
        this.responseHeaderSize = responseHeaderSize;
    }

    public int getResponseHandshakeSize() {
        return responseHandshakeSize;
    }

    public void setResponseHandshakeSize(int responseHandshakeSize) {
        this.responseHandshakeSize = responseHandshakeSize;
    }

    public boolean isRequestBodyDecoded() {
        return requestBodyDecoded;
    }

    public void setRequestBodyDecoded(boolean requestBodyDecoded) {
        this.requestBodyDecoded = requestBodyDecoded;
    }

    public boolean isResponseBodyDecoded() {
        return responseBodyDecoded;
    }

    public void setResponseBodyDecoded(boolean responseBodyDecoded) {
        this.responseBodyDecoded = responseBodyDecoded;
    }

    public java.net.InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(java.net.InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public ProxyEventStatus getStatus() {
        return ProxyEventStatus.fromRawValue(status);
    }

    public void setStatus(ProxyEventStatus status) {
        // Null is stored as raw value 0.
        if (status != null) {
            this.status = status.getRawValue();
        } else {
            this.status = 0;
        }
    }

    @Override
    public long getTotalRequestSize() {
        // Body plus header plus handshake bytes: for example, 1000 + 300 + 0 = 1300.
        return getRequestSize() + getRequestHeaderSize() + getRequestHandshakeSize();
    }

    @Override
    public long getTotalResponseSize() {
        return getResponseSize() + getResponseHeaderSize() + getResponseHandshakeSize();
    }

    @Override
    public long getTotalSize() {
        // Sum of both directions' totals, each including header and handshake bytes.
        return getTotalRequestSize() + getTotalResponseSize();
    }

    @Override
    public long getHandshakeSize() {
        return getRequestHandshakeSize() + getResponseHandshakeSize();
    }

    public long getTotalDecodedRequestSize() {
        // Like getTotalRequestSize, but with the decoded body length in place of the stored size.
        return getDecodedRequestSize() + getRequestHeaderSize() + getRequestHandshakeSize();
    }

    public long getTotalDecodedResponseSize() {
        return getDecodedResponseSize() + getResponseHeaderSize() + getResponseHandshakeSize();
    }

    @Override
    public long getDuration() {
        // Delegates to TransactionTimings, passing 0 as the value to use when a total cannot be
        // worked out there.
        return TransactionTimings.getTotalTime(this, Long.valueOf(0L));
    }

    public static String statusToString(ProxyEventStatus status) {
        // Switching on a null status throws NullPointerException. Three request-header stages
        // share one label, so parseStatus maps that label back only to RECEIVED_REQUEST_HEADER.
        switch (status) {
            case BEFORE:
                return "Initialising";
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
            case RECEIVED_REQUEST_HEADER:
                return "Sending request header";
            case RESOLVING:
                return "Resolving remote host";
            case CONNECTING:
                return "Connecting to remote host";
            case CONNECTED:
                return "Connected to remote host";
            case RECEIVING_REQUEST_BODY:
                return "Sending request body";
            case RECEIVED_REQUEST_BODY:
                return "Waiting for response";
            case RECEIVED_RESPONSE_HEADER:
                return "Waiting for response body";
            case RECEIVING_RESPONSE_BODY:
                return "Receiving response body";
            case RECEIVED_RESPONSE_BODY:
                return "Received response body";
            case COMPLETE:
                return "Complete";
            case EXCEPTION:
                return "Failed";
            case BLOCKED:
                return "Blocked";
            default:
                return "Unknown";
        }
    }

    @Deprecated
    public static ProxyEventStatus parseStatus(String statusString) {
        if (statusString == null) {
            return null;
        }
        if (statusString.equals("Initialising")) {
            return ProxyEventStatus.BEFORE;
        } else if (statusString.equals("Sending request header")) {
            return ProxyEventStatus.RECEIVED_REQUEST_HEADER;
        } else if (statusString.equals("Resolving remote host")) {
            return ProxyEventStatus.RESOLVING;
        } else if (statusString.equals("Connecting to remote host")) {
            return ProxyEventStatus.CONNECTING;
        } else if (statusString.equals("Connected to remote host")) {
            return ProxyEventStatus.CONNECTED;
        } else if (statusString.equals("Sending request body")) {
            return ProxyEventStatus.RECEIVING_REQUEST_BODY;
        } else if (statusString.equals("Waiting for response")) {
            return ProxyEventStatus.RECEIVED_REQUEST_BODY;
        } else if (statusString.equals("Waiting for response body")) {
            return ProxyEventStatus.RECEIVED_RESPONSE_HEADER;
        } else if (statusString.equals("Receiving response body")) {
            return ProxyEventStatus.RECEIVING_RESPONSE_BODY;
        } else if (statusString.equals("Received response body")) {
            return ProxyEventStatus.RECEIVED_RESPONSE_BODY;
        } else if (statusString.equals("Complete")) {
            return ProxyEventStatus.COMPLETE;
        } else if (statusString.equals("Failed") || statusString.equals("Exception")) {
            return ProxyEventStatus.EXCEPTION;
        } else if (statusString.equals("Blocked")) {
            return ProxyEventStatus.BLOCKED;
        } else if (statusString.equals("Unknown")) {
            return null;
        } else {
            throw new IllegalArgumentException("Unrecognized status string: " + statusString);
        }
    }

    public static String statusToProgressString(ProxyEventStatus status) {
        // Gives longer progress texts than statusToString, and throws for an unlisted status
        // instead of returning "Unknown".
        switch (status) {
            case BEFORE:
                return "Initialising\u2026";
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
                return "Receiving request header\u2026";
            case RECEIVED_REQUEST_HEADER:
                return "Sending request header\u2026";
            case RESOLVING:
                return "Resolving remote host\u2026";
            case CONNECTING:
                return "Connecting to remote host\u2026";
            case CONNECTED:
                return "Connected to remote host";
            case RECEIVING_REQUEST_BODY:
                return "Sending request body\u2026";
            case RECEIVED_REQUEST_BODY:
                return "Sent request. Waiting for response\u2026";
            case RECEIVED_RESPONSE_HEADER:
                return "Received response header. Waiting for response body\u2026";
            case RECEIVING_RESPONSE_BODY:
                return "Receiving response body\u2026";
            case RECEIVED_RESPONSE_BODY:
                return "Received response";
            case COMPLETE:
                return "Complete";
            case EXCEPTION:
                return "Failed";
            case BLOCKED:
                return "Blocked";
            default:
                throw new IllegalArgumentException("Unsupported ProxyEventStatus: " + status);
        }
    }

    public synchronized List<Transaction> getReferees() {
        // Returns the live list, so callers see later additions; when none exist it returns an
        // empty immutable list.
        return referees != null ? referees : Collections.emptyList();
    }

    /**
     * The same transaction can be added more than once, and each add fires a model change.
     */
    public synchronized void addReferee(Transaction transaction) {
        if (referees == null) {
            referees = new ArrayList<Transaction>();
        }

        referees.add(transaction);

        fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
    }

    public synchronized void removeReferee(Transaction transaction) {
        boolean removed = false;
        if (referees != null) {
            removed = referees.remove(transaction);
        }

        // Fires a change only when the transaction was actually in the list.
        if (removed) {
            fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
        }
    }

    public String getDecodedRequestBodyAsString() {
        byte[] requestBytes;
        try {
            // A decode failure falls back to the raw bytes rather than failing.
            requestBytes = getDecodedRequestBody();
        } catch (IOException e) {
            requestBytes = getRequestBody();
        }

        if (requestBytes == null) {
            return null;
        }

        // The charset comes from the header's content type; with no header ISO-8859-1 is used. A
        // null or unsupported charset falls back to the platform default.
        String characterSet = requestHeader != null ? com.xk72.charles.lib.ContentTypeUtils.getCharset(requestHeader) : "ISO-8859-1";
        if (characterSet != null) {
            try {
                return new String(requestBytes, characterSet);
            } catch (UnsupportedEncodingException e) {
                return new String(requestBytes);
            }
        }

        return new String(requestBytes);
    }

    public String getDecodedResponseBodyAsString() {
        byte[] responseBytes;
        try {
            // Same fallback as the request side: raw bytes when decoding throws.
            responseBytes = getDecodedResponseBody();
        } catch (IOException e) {
            responseBytes = getResponseBody();
        }

        if (responseBytes == null) {
            return null;
        }

        // Charset from the response header, ISO-8859-1 without a header, and the platform default
        // when none is found or the name is unsupported.
        String characterSet = responseHeader != null ? com.xk72.charles.lib.ContentTypeUtils.getCharset(responseHeader) : "ISO-8859-1";
        if (characterSet != null) {
            try {
                return new String(responseBytes, characterSet);
            } catch (UnsupportedEncodingException e) {
                return new String(responseBytes);
            }
        }
        return new String(responseBytes);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void appendNotes(String notes) {
        if (getNotes() == null) {
            setNotes(notes);
        } else {
            // Joins with a newline and trims the result. For example, "a" then "b" gives "a\nb",
            // and an existing "" then "b" gives "b".
            setNotes((getNotes() + "\n" + notes).trim());
        }
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(InetAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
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

    @Override
    public Date getEarliestStartTime() {
        // The start time is the only candidate, so this returns null when it is unset.
        if (getStartTime() != null) {
            return getStartTime();
        }
        return null;
    }

    @Override
    public Date getLatestTime() {
        // Returns the furthest-along timestamp available, checking end, response begin, request
        // complete, request begin and then start.
        if (getEndTime() != null) {
            return getEndTime();
        } else if (getResponseBeginTime() != null) {
            return getResponseBeginTime();
        } else if (getRequestCompleteTime() != null) {
            return getRequestCompleteTime();
        } else if (getRequestBeginTime() != null) {
            return getRequestBeginTime();
        } else {
            return getStartTime();
        }
    }

    public Boolean getKeptAlive() {
        return keptAlive;
    }

    public void setKeptAlive(Boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public Boolean getClientKeptAlive() {
        return clientKeptAlive;
    }

    public void setClientKeptAlive(Boolean clientKeptAlive) {
        this.clientKeptAlive = clientKeptAlive;
    }

    public Boolean getTunnel() {
        return tunnel;
    }

    public void setTunnel(Boolean tunnel) {
        this.tunnel = tunnel;
    }

    public Boolean getWebSocket() {
        return webSocket;
    }

    public void setWebSocket(Boolean webSocket) {
        this.webSocket = webSocket;
    }

    public Boolean getWebSocketMessagesDropped() {
        return messagesDropped;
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

    public void setClientProposedCipherSuites(List<String> clientProposedCipherSuites) {
        this.clientProposedCipherSuites = clientProposedCipherSuites;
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

    public String getAlpnProtocol() {
        return alpnProtocol;
    }

    public void setAlpnProtocol(String alpnProtocol) {
        this.alpnProtocol = alpnProtocol;
        if ("h2".equals(alpnProtocol)) {
            // Mark every enclosing Host as using HTTP/2
            ModelNode parent = this;
            // Each pass first moves to the parent and then tests it, so the transaction itself is
            // never tested. The loop ends once getParent yields null.
            while (parent != null) {
                if ((parent = parent.getParent()) instanceof Host) {
                    ((Host) parent).setHttp2(Boolean.TRUE);
                }
            }
        }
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
        return certs;
    }

    public void setServerCertificates(List<Certificate> certs) {
        this.certs = certs;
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
        return connectionAttributes;
    }

    /**
     * When a map already exists, its contents are replaced in place rather than the reference
     * being swapped, so holders of the map returned by getConnectionAttributes see the change.
     * Passing null empties an existing map, but leaves a missing map as null. A reader of a transaction still in
     * progress holds its lock while it goes through the map.
     */
    public synchronized void setConnectionAttributes(Map<String, String> connectionAttributes) {
        if (this.connectionAttributes == null) {
            if (connectionAttributes != null) {
                this.connectionAttributes = new LinkedHashMap<>(connectionAttributes);
            }
        } else {
            this.connectionAttributes.clear();
            if (connectionAttributes != null) {
                this.connectionAttributes.putAll(connectionAttributes);
            }
        }
    }

    /**
     * Creates the map on first use. A repeated key replaces its value and, as with any
     * LinkedHashMap, keeps its original position.
     */
    public void setConnectionAttribute(String key, String value) {
        if (connectionAttributes == null) {
            connectionAttributes = new LinkedHashMap<>();
        }
        connectionAttributes.put(key, value);
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        if (tags == null) {
            this.tags = null;
        } else {
            // Copies into a new LinkedHashSet, so later changes to the caller's set do not reach
            // this transaction.
            this.tags = new LinkedHashSet<>(tags);
        }
    }

    public void addTag(String tag) {
        if (tags == null) {
            tags = new LinkedHashSet<>();
        }

        // The set drops a duplicate tag.
        synchronized (tags) {
            tags.add(tag);
        }
    }

    public synchronized void addClientWebSocketMessage(WebSocketMessage message) {
        // Stores the message first, then counts it. The counter rises even when the cap causes the
        // message to be dropped.
        recordWebSocketMessage(message);
        if (isControlFrame(message.getType())) {
            controlFramesSent++;
        } else {
            messagesSent++;
        }
    }

    public synchronized void addServerWebSocketMessage(WebSocketMessage message) {
        // Same order as the client side: record, then count as a received message or control
        // frame.
        recordWebSocketMessage(message);
        if (isControlFrame(message.getType())) {
            controlFramesReceived++;
        } else {
            messagesReceived++;
        }
    }

    /**
     * CLOSE, PING, PONG and UNKNOWN_CONTROL count as control frames; every other type counts as a
     * message.
     */
    private static boolean isControlFrame(WebSocketMessage.Type type) {
        switch (type) {
            case CLOSE:
            case PING:
            case PONG:
            case UNKNOWN_CONTROL:
                return true;
            default:
                return false;
        }
    }

    private void recordWebSocketMessage(WebSocketMessage message) {
        // A cap of 0 stores nothing and only marks messages as dropped; no model event fires in
        // that case.
        if (maxWebSocketMessages == 0) {
            messagesDropped = true;
            return;
        }

        if (messages == null) {
            messages = new LinkedList<>();
        }

        messages.add(message);

        // A negative cap means no limit. Otherwise the oldest entries are removed: with a cap of
        // 3, the fourth message removes the first.
        if (maxWebSocketMessages >= 0) {
            while (messages.size() > maxWebSocketMessages) {
                messages.remove(0);
                messagesDropped = true;
            }
        }

        fireModelListenerModelChanged(new ModelEvent(this));
    }

    public synchronized List<WebSocketMessage> getWebSocketMessages() {
        if (messages == null) {
            return Collections.emptyList();
        }

        // Returns a copy made under the lock, so callers can iterate it while new messages arrive.
        return new ArrayList<>(messages);
    }

    public synchronized void collectWebSocketMessages(List<WebSocketMessage> messages) {
        if (this.messages != null) {
            // Appends into the caller's list under the lock instead of handing out this list.
            messages.addAll(this.messages);
        }
    }

    public int getMessagesSent() {
        return messagesSent;
    }

    public int getMessagesReceived() {
        return messagesReceived;
    }

    public int getControlFramesSent() {
        return controlFramesSent;
    }

    public int getControlFramesReceived() {
        return controlFramesReceived;
    }
}
