/*
 * Builds transactions into a session from SAX-style start and end callbacks over a session XML
 * document. startElement requires charles-session as the first element, creates a Transaction at
 * each transaction element and fills it from attributes. It also records the current section
 * (request or response), charset and body encoding. endElement uses that state to attach headers
 * and bodies, then adds the finished transaction to the session. State carries across calls, so
 * name and value must come inside header, header inside headers, and headers and body inside
 * request or response.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;

import java.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class SessionXmlHandler implements com.xk72.lib.XmlElementHandler {
	private final Session session;
	private Transaction transaction;
	
	/**
	 * Set by the first element; any other first element name stops parsing with a SAXException.
	 */
	private boolean sessionStarted;
	private Fields headers;
	private static final int REQUEST_SECTION = 1, RESPONSE_SECTION = 2;
	/**
	 * Stays 0 until the first request or response element; a headers or body end element seen in
	 * that state throws.
	 */
	private int currentSection;
	/**
	 * Filled by name and value end elements, then used and cleared by each header end element.
	 */
	private String headerName, headerValue;
	private String charset;
	private String bodyEncoding;
	private boolean bodyDecoded;
		
	/**
	 * Supplies the instance method parseDateMillis for the time attributes.
	 */
	private XmlSessionImporter parser;
	
	public SessionXmlHandler(XmlSessionImporter parser, Session session) {
		this.parser = parser;
		this.session = session;
	}
	
	@Override
	public final void startElement(String name, Attributes atts) throws SAXException {
		if (!sessionStarted) {
			if (name.equals("charles-session"))
				sessionStarted = true;
			else
				throw new SAXException("XML document is not a Charles session");
		} else if (name.equals("transaction")) {
			transaction = new Transaction();
			String status;
			// The status is tried first as a ProxyEventStatus constant name, then through
			// Transaction.parseStatus; if both fail, the first exception is rethrown, not the
			// second.
			if ((status = atts.getValue("status")) != null) {
				try {
					transaction.setStatus(ProxyEventStatus.valueOf(status));
				}
				catch (IllegalArgumentException e) {
					try {
						transaction.setStatus(Transaction.parseStatus(status));
					}
					catch (IllegalArgumentException e2) {
						throw e;
					}
				}
			}
			else
				transaction.setStatus(null);
			
			transaction.setMethod(atts.getValue("method"));
			transaction.setProtocolVersion(atts.getValue("protocolVersion"));
			transaction.setProtocol(atts.getValue("protocol"));
			transaction.setHost(atts.getValue("host"));
			transaction.setPort(XmlSessionImporter.parseInteger(atts.getValue("port")));
			transaction.setActualPort(XmlSessionImporter.parseInteger(atts.getValue("actualPort")));
			transaction.setPath(atts.getValue("path"));
			transaction.setQuery(atts.getValue("query"));
			transaction.setRemoteAddress(XmlSessionImporter.parseAddress(atts.getValue("remoteAddress")));
			transaction.setClientAddress(XmlSessionImporter.parseAddress(atts.getValue("clientAddress")));
			transaction.setClientPort(XmlSessionImporter.parseInteger(atts.getValue("clientPort")));

			// time attributes
			transaction.setStartTime(parser.parseDateMillis(atts.getValue("startTimeMillis")));
			transaction.setDnsDuration(XmlSessionImporter.parseLong(atts.getValue("dnsDuration")));
			transaction.setConnectDuration(XmlSessionImporter.parseLong(atts.getValue("connectDuration")));
			transaction.setSslDuration(XmlSessionImporter.parseLong(atts.getValue("sslDuration")));
			// requestTimeMillis sets the request complete time and responseTimeMillis the response
			// begin time.
			transaction.setRequestBeginTime(parser.parseDateMillis(atts.getValue("requestBeginTimeMillis")));
			transaction.setRequestCompleteTime(parser.parseDateMillis(atts.getValue("requestTimeMillis")));
			transaction.setResponseBeginTime(parser.parseDateMillis(atts.getValue("responseTimeMillis")));
			transaction.setEndTime(parser.parseDateMillis(atts.getValue("endTimeMillis")));
		}
		else if (name.equals("request")) {
			currentSection = REQUEST_SECTION;
			charset = atts.getValue("charset");
			String value;
			// Only handshake is optional; a missing headers or body attribute makes the parse call
			// throw NumberFormatException.
			if ((value = atts.getValue("handshake")) != null)
				transaction.setRequestHandshakeSize(Integer.parseInt(value));
			transaction.setRequestHeaderSize(Integer.parseInt(atts.getValue("headers")));
			transaction.setRequestSize(Long.parseLong(atts.getValue("body")));
		}
		else if (name.equals("response")) {
			currentSection = RESPONSE_SECTION;
			charset = atts.getValue("charset");
			String value;
			if ((value = atts.getValue("handshake")) != null)
				transaction.setResponseHandshakeSize(Integer.parseInt(value));
			transaction.setResponseHeaderSize(Integer.parseInt(atts.getValue("headers")));
			transaction.setResponseSize(Long.parseLong(atts.getValue("body")));
		}
		else if (name.equals("headers")) {
			// HTTP/2.0 gets Http2Fields, a missing protocol version gets plain Fields, and any
			// other version gets HttpFields; a later first-line element may replace this choice.
			String protocolVersion = transaction.getProtocolVersion();
			if ("HTTP/2.0".equals(protocolVersion))
				headers = new Http2Fields();
			else if (protocolVersion == null)
				headers = new Fields();
			else
				headers = new HttpFields();
		}
		else if (name.equals("body")) {
			bodyEncoding = atts.getValue("encoding");
			bodyDecoded = "true".equals(atts.getValue("decoded"));
		}
		else if (name.equals("ssl")) {
			transaction.setSslProtocol(atts.getValue("protocol"));
			transaction.setCipherSuite(atts.getValue("cipherSuite"));
		}
		else if (name.equals("alpn")) {
			transaction.setAlpnProtocol(atts.getValue("protocol"));
		}
	}

	
	@Override
	public final void endElement(String name, String content) throws SAXException {
		// The transaction is added only at its end tag, after its nested request and response
		// elements have filled it.
		if (name.equals("transaction"))
			session.addTransaction(transaction);
		else if (name.equals("headers")) {
			if (currentSection == REQUEST_SECTION)
				transaction.setRequestHeader(headers);
			else if (currentSection == RESPONSE_SECTION)
				transaction.setResponseHeader(headers);
			else
				throw new SAXException("Headers element occurred outside request or response");
			headers = null;
		}
		else if (name.equals("first-line")) {
			// Setting a first line needs HttpFields that are not Http2Fields, so plain Fields or
			// Http2Fields are copied into a new HttpFields through concat. For example, HTTP/2.0
			// headers that contain a first-line become HttpFields.
			if (!(headers instanceof HttpFields) || headers instanceof Http2Fields) {
				HttpFields httpFields = new HttpFields();
				httpFields.concat(headers);
				headers = httpFields;
			}
			((HttpFields)headers).setFirstLine(content);
		}
		else if (name.equals("header")) {
			// Uses the most recent name and value; both are reset afterwards, so a header that
			// lacks one of them adds null for it.
			headers.addField(headerName, headerValue);
			headerName = headerValue = null;
		}
		else if (name.equals("name"))
			headerName = content;
		else if (name.equals("value"))
			headerValue = content;
		else if (name.equals("body")) {
			byte[] bytes;
			// Base64 is the only accepted encoding; with no encoding attribute, the text is turned
			// into bytes using the section's charset attribute, which is null if absent.
			if (bodyEncoding != null) {
				if (bodyEncoding.equals("base64"))
					bytes = Base64.getDecoder().decode(content);
				else
					throw new IllegalArgumentException("Unsupported body encoding: " + bodyEncoding);
			}
			else
				bytes = com.xk72.charles.lib.ContentTypeUtils.toBytes(charset, content);
			// The decoded flag comes from the body start element just before this.
			if (currentSection == REQUEST_SECTION) {
				transaction.setRequestBody(bytes);
				transaction.setRequestBodyDecoded(bodyDecoded);
			}
			else if (currentSection == RESPONSE_SECTION) {
				transaction.setResponseBody(bytes);
				transaction.setResponseBodyDecoded(bodyDecoded);
			}
			else
				throw new SAXException("Headers element occurred outside request or response");
		}
	}
}
