/*
 * Reads a zip archive of captured sessions into a Session, grouping entries by the number in their
 * names and turning each group into one Transaction. Each matching entry is read whole into
 * memory: request and response bytes are kept as they are, and the metadata entry is parsed at
 * once by a SAX handler that fills the same per-number FiddlerSession. After the zip is closed,
 * sessions become transactions in numeric order, with headers and bodies parsed, times and
 * durations taken from the timers, and addresses and the client port taken from the flags. An
 * IOException from any entry ends the import, leaving the transactions already added in a
 * passed-in session.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpMessageParser;
import com.proxy.http.HttpFields;
import com.proxy.http.HttpFieldsException;
import com.xk72.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Imports a Fiddler session archive: a zip holding raw/NN_c.txt (the request as sent), raw/NN_s.txt (the
 * response as received) and raw/NN_m.xml (timers and flags) for each session number NN.
 */
public final class SessionSazImporter extends AbstractSessionImporter {
	private static final Logger log = Logger.getLogger(SessionSazImporter.class.getName());

	/**
	 * For raw/12_c.txt, group 1 is 12, group 2 the letter c and group 3 the extension; matching
	 * ignores case, and the extension is not tied to the letter, so raw/12_m.txt is also read as
	 * metadata. Names in other folders or subfolders do not match.
	 */
	private static final Pattern ENTRY_NAME = Pattern.compile("raw/(\\d+)_([csm])\\.(txt|xml)", Pattern.CASE_INSENSITIVE);

	@Override
	public final Session importSession(File file, Session session) throws IOException {
		// Transactions go into the given session when one is passed, otherwise into a new one.
		final Session result = session != null ? session : new Session();

		// Sessions are added in the order of their numbers, not the order of the zip entries.
		final SortedMap<Integer, FiddlerSession> sessions = new TreeMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				final ZipEntry entry = entries.nextElement();
				final Matcher matcher = ENTRY_NAME.matcher(entry.getName());
				if (!matcher.matches()) {
					continue;
				}
				// Integer.valueOf drops leading zeros, so raw/007_c.txt and raw/7_s.txt land in
				// the same session; digits past the int range throw NumberFormatException.
				final FiddlerSession fiddlerSession = sessions.computeIfAbsent(Integer.valueOf(matcher.group(1)), n -> new FiddlerSession());
				final byte[] data = readEntry(zip, entry);
				switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
				case 'c':
					// A second entry with the same number and letter replaces the earlier bytes.
					fiddlerSession.request = data;
					break;
				case 's':
					fiddlerSession.response = data;
					break;
				default:
					// Metadata is parsed as soon as it is read, so a malformed XML entry stops the
					// whole import.
					readMetadata(data, fiddlerSession);
				}
			}
		}

		for (FiddlerSession fiddlerSession : sessions.values()) {
			// A session without a request (for example one that was never sent) has nothing to show.
			if (fiddlerSession.request != null) {
				// toTransaction can throw for a malformed request, which stops the loop with the
				// earlier transactions already added.
				result.addTransaction(fiddlerSession.toTransaction());
			}
		}
		return result;
	}

	private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = zip.getInputStream(entry)) {
			// Copies the whole entry into memory; the size recorded in the zip is not used.
			FileUtils.copy(in, out);
		}
		return out.toByteArray();
	}

	private void readMetadata(byte[] data, FiddlerSession fiddlerSession) throws IOException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// These three features stop the parser from loading external entities and the external
			// DTD, so only the entry's own bytes are read; a parser that does not recognise one of
			// them throws, which surfaces as an IOException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A new factory and parser are made for each entry, and the handler writes its results
			// straight into fiddlerSession.
			factory.newSAXParser().parse(new ByteArrayInputStream(data), new FiddlerMetadataHandler(this, fiddlerSession));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Failed to read Fiddler session metadata: " + e, e);
		}
	}

	/**
	 * Fiddler writes unset times as the zero date ("0001-01-01T00:00:00") with no offset; those and any
	 * other time that does not parse give null.
	 */
	private static Date parseFiddlerTime(String value) {
		if (value == null || value.startsWith("0001-01-01")) {
			return null;
		}
		try {
			return parseDate(value);
		} catch (IOException e) {
			log.fine("Ignoring Fiddler time: " + value);
			return null;
		}
	}

	/**
	 * Reads the header of a raw message and returns the remaining bytes, de-chunked if the message says
	 * it is chunked.
	 */
	private static byte[] readMessage(byte[] raw, HttpFields header, boolean request) throws IOException {
		try (HttpMessageParser parser = new HttpMessageParser(new ByteArrayInputStream(raw))) {
			// Consumes the header lines from the parser stream, so what the parser yields next is
			// the body.
			header.read(parser, request);
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final String transferEncoding = header.getField("Transfer-Encoding");
			// Matches the value in any case and anywhere in the list, so gzip, chunked is
			// de-chunked too; otherwise the remaining bytes are copied as they stand.
			FileUtils.copy(transferEncoding != null && transferEncoding.toLowerCase().contains("chunked") ? new ChunkedInputStream(parser) : parser, body);
			// An empty body gives null, which the size lines in toTransaction count as 0.
			return body.size() > 0 ? body.toByteArray() : null;
		}
	}

	/**
	 * One numbered session of the archive, filled from its three entries.
	 */
	static final class FiddlerSession {
		private byte[] request;
		private byte[] response;
		private FiddlerSessionTimers timers;
		/**
		 * Names are stored in lower case, so the lower-case lookups in toTransaction match
		 * whatever case the XML used; insertion order is kept.
		 */
		private final Map<String, String> flags = new LinkedHashMap<>();
		private String pipeReused;

		void setSessionTimers(FiddlerSessionTimers timers) {
			this.timers = timers;
		}

		void setFlag(String name, String value) {
			if (name != null) {
				// A null name is dropped; a repeated name keeps the last value.
				flags.put(name.toLowerCase(), value);
			}
		}

		void setPipeReused(String pipeReused) {
			this.pipeReused = pipeReused;
		}

		private Transaction toTransaction() throws IOException {
			final Transaction transaction = new Transaction();

			final HttpFields requestHeader = new HttpFields();
			// request is non-null here, since importSession skips sessions without one.
			transaction.setRequestBody(readMessage(request, requestHeader, true));
			transaction.setRequestHeader(requestHeader);
			try {
				final String method = requestHeader.getRequestMethod();
				final String uri = requestHeader.getRequestString();
				transaction.setMethod(method);
				transaction.setProtocolVersion(requestHeader.getRequestProtocolVersion());
				if ("CONNECT".equals(method)) {
					// host:port of the tunnel
					final int colon = uri.lastIndexOf(':');
					transaction.setProtocol("https");
					transaction.setHost(colon > 0 ? uri.substring(0, colon) : uri);
					transaction.setPort(colon > 0 ? parseInteger(uri.substring(colon + 1)) : -1);
					transaction.setTunnel(Boolean.TRUE);
				} else if (uri.indexOf("://") > 0) {
					transaction.setURL(new URL(uri));
				} else {
					transaction.setURL(new URL("http://" + requestHeader.getField("Host") + uri));
				}
			} catch (HttpFieldsException e) {
				throw new IOException("Invalid request in Fiddler session: " + e.getMessage(), e);
			}
			// Counts the body only, not the header lines.
			transaction.setRequestSize(transaction.getRequestBody() != null ? transaction.getRequestBody().length : 0);

			if (response != null && response.length > 0) {
				final HttpFields responseHeader = new HttpFields();
				transaction.setResponseBody(readMessage(response, responseHeader, false));
				transaction.setResponseHeader(responseHeader);
				transaction.setResponseSize(transaction.getResponseBody() != null ? transaction.getResponseBody().length : 0);
				// The timer check below can overwrite this when the timers show the session did
				// not finish.
				transaction.setStatus(ProxyEventStatus.COMPLETE);
			} else {
				// No response was saved: the request went out and nothing came back.
				transaction.setStatus(ProxyEventStatus.RECEIVED_REQUEST_BODY);
			}

			if (timers != null) {
				// The choice is made on the raw strings: a clientConnected holding the zero date
				// wins over clientBeginRequest and parses to null, which the check below then
				// fills from the request begin time.
				transaction.setStartTime(parseFiddlerTime(timers.clientConnected != null ? timers.clientConnected : timers.clientBeginRequest));
				transaction.setRequestBeginTime(parseFiddlerTime(timers.clientBeginRequest));
				transaction.setRequestCompleteTime(parseFiddlerTime(timers.clientDoneRequest));
				transaction.setResponseBeginTime(parseFiddlerTime(timers.serverBeginResponse));
				// clientDoneResponse is preferred, and serverDoneResponse is used only when the
				// metadata does not give the first.
				transaction.setEndTime(parseFiddlerTime(timers.clientDoneResponse != null ? timers.clientDoneResponse : timers.serverDoneResponse));
				if (transaction.getStartTime() == null) {
					transaction.setStartTime(transaction.getRequestBeginTime());
				}
				// Without a done time the session never finished: it stays at the last step its timers hold.
				if (transaction.getEndTime() == null) {
					// This replaces COMPLETE even when response bytes were saved: timers with a
					// response begin time but no done times give RECEIVING_RESPONSE_BODY, and with
					// only clientDoneRequest set they give RECEIVED_REQUEST_BODY.
					transaction.setStatus(transaction.getResponseBeginTime() != null ? ProxyEventStatus.RECEIVING_RESPONSE_BODY
						: transaction.getRequestCompleteTime() != null ? ProxyEventStatus.RECEIVED_REQUEST_BODY : ProxyEventStatus.RECEIVING_REQUEST_BODY);
				}
				// Fiddler gives -1 or 0 for steps that did not happen.
				if (timers.dnsTime > 0) {
					transaction.setDnsDuration(Long.valueOf(timers.dnsTime));
				}
				if (timers.tcpConnectTime > 0) {
					transaction.setConnectDuration(Long.valueOf(timers.tcpConnectTime));
				}
				if (timers.httpsHandshakeTime > 0) {
					transaction.setSslDuration(Long.valueOf(timers.httpsHandshakeTime));
				}
			}

			transaction.setClientAddress(parseAddress(flags.get("x-clientip")));
			transaction.setRemoteAddress(parseAddress(flags.get("x-hostip")));
			final int clientPort = parseInteger(flags.get("x-clientport"));
			// Only a non-negative result is stored, so a negative value from parseInteger leaves
			// the client port unset.
			if (clientPort >= 0) {
				transaction.setClientPort(clientPort);
			}
			if (pipeReused != null) {
				// Boolean.valueOf gives true only for the text true in any case, and false for any
				// other text.
				transaction.setKeptAlive(Boolean.valueOf(pipeReused));
			}
			return transaction;
		}
	}

	/**
	 * The SessionTimers element: times stay as Fiddler wrote them until the transaction is built;
	 * durations are milliseconds.
	 */
	static final class FiddlerSessionTimers {
		private String clientConnected;
		private String clientBeginRequest;
		private String clientDoneRequest;
		private String serverConnected;
		private String fiddlerBeginRequest;
		private String serverGotRequest;
		private String serverBeginResponse;
		private String serverDoneResponse;
		private String clientBeginResponse;
		private String clientDoneResponse;
		private long gatewayTime;
		/**
		 * Stays at 0 when the metadata gives no value, and toTransaction treats 0 as not measured.
		 */
		private long dnsTime;
		private long tcpConnectTime;
		private long httpsHandshakeTime;

		FiddlerSessionTimers() {
		}

		void setClientConnected(String clientConnected) {
			this.clientConnected = clientConnected;
		}

		void setClientBeginRequest(String clientBeginRequest) {
			this.clientBeginRequest = clientBeginRequest;
		}

		void setClientDoneRequest(String clientDoneRequest) {
			this.clientDoneRequest = clientDoneRequest;
		}

		void setServerConnected(String serverConnected) {
			this.serverConnected = serverConnected;
		}

		void setFiddlerBeginRequest(String fiddlerBeginRequest) {
			this.fiddlerBeginRequest = fiddlerBeginRequest;
		}

		void setServerGotRequest(String serverGotRequest) {
			this.serverGotRequest = serverGotRequest;
		}

		void setServerBeginResponse(String serverBeginResponse) {
			this.serverBeginResponse = serverBeginResponse;
		}

		void setServerDoneResponse(String serverDoneResponse) {
			this.serverDoneResponse = serverDoneResponse;
		}

		void setClientBeginResponse(String clientBeginResponse) {
			this.clientBeginResponse = clientBeginResponse;
		}

		void setClientDoneResponse(String clientDoneResponse) {
			this.clientDoneResponse = clientDoneResponse;
		}

		void setGatewayTime(long gatewayTime) {
			this.gatewayTime = gatewayTime;
		}

		void setDnsTime(long dnsTime) {
			this.dnsTime = dnsTime;
		}

		void setTcpConnectTime(long tcpConnectTime) {
			this.tcpConnectTime = tcpConnectTime;
		}

		void setHttpsHandshakeTime(long httpsHandshakeTime) {
			this.httpsHandshakeTime = httpsHandshakeTime;
		}
	}
}
