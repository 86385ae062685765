/*
 * Reads the plain-text trace format line by line and rebuilds Transaction objects from it. Lines
 * up to the first blank line are session headers, and only HTTP-Trace-Version among them is
 * checked. After that, each run of non-blank lines is one transaction, and a blank line closes it.
 * parseLine decodes one line, reading any following "<<" block, into the shared currentKey,
 * currentValue and currentBody fields, which applyField then copies onto the current transaction.
 * Because this state lives in instance fields, one instance handles one import at a time.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;
import com.xk72.proxy.io.HttpMessageParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class SessionTraceImporter implements SessionImporter  {
	private static final Logger log = Logger.getLogger(SessionTraceImporter.class.getName());

	/**
	 * parseLine sets these for every line. currentKey is null for a blank line; currentValue holds
	 * a "Key: value" text and currentBody the bytes of a "Key:<<" block, with the other set to
	 * null.
	 */
	private String currentKey;
	private String currentValue;
	private byte[] currentBody;
	private HttpMessageParser reader;
	private int lineNumber;
	/**
	 * This buffer is reused for every raw line read inside a block.
	 */
	private final byte[] buffer = new byte[8192];

	/**
	 * Imports one fixed trace file into a new session and discards the result.
	 */
	public static void main(String[] args) throws IOException {
		final File file = new File("/Users/jdoe/export5.trace");
		final SessionTraceImporter importer = new SessionTraceImporter();
		importer.importSession(file, null);
	}

	/**
	 * Signature of the single-String constructor that createException looks up.
	 */
	private static final Class<?>[] STRING_PARAM_TYPES = new Class[] { String.class };

	@Override
	public final Session importSession(File file, Session session) throws IOException {
		reader = new HttpMessageParser(new BufferedInputStream(new FileInputStream(file)));
		// Only lines read by the loop below are counted, not those read inside a block.
		lineNumber = 1;
		List<Transaction> transactions = new ArrayList<>();

		String line;
		boolean inSessionHeaders = true;
		Transaction txn = null;
		try {
		while((line = reader.readLine()) != null) {
			parseLine(line);
			if (currentKey != null) {
				if (inSessionHeaders) {
					if (currentKey.equals("HTTP-Trace-Version")) {
						if (currentValue == null) {
							throw new IOException("Invalid version header");
						} else if (currentValue.compareTo("1.0") > 0) {
							throw new IOException("Unsupported version: " + currentValue);
						}
					}
				} else {
					// First header of a transaction
					if (txn == null) {
						// A new transaction starts as COMPLETE; an Exception field later switches
						// it to EXCEPTION.
						txn = new Transaction();
						txn.setStatus(ProxyEventStatus.COMPLETE);
						transactions.add(txn);
					}
					try {
						applyField(txn);
					} catch (DateTimeParseException e) {
						// Date parse failures are rethrown as IOException carrying the line number
						// and the line text.
						throw new IOException("Failed to parse value on line " + lineNumber + ": " + line, e);
					}
				}
			} else {
				// A blank line first ends the session headers and afterwards ends the current
				// transaction. Extra blank lines just leave txn null.
				if (inSessionHeaders) {
					inSessionHeaders = false;
				} else {
					// Done all the fields for this transaction
					txn = null;
				}
			}
			lineNumber += 1;
		}
		} finally {
			// The file is closed even when parsing fails. Since transactions are only added after
			// this point, a failed import leaves the session unchanged.
			reader.close();
		}

		// With no session given, a new one is created and returned.
		if (session == null) {
			session = new Session();
		}
		for (Transaction transaction : transactions) {
			session.addTransaction(transaction);
		}
		
		return session;
	}

	/**
	 * Keys are matched exactly. Unknown keys are logged and skipped rather than failing the
	 * import.
	 */
	private void applyField(Transaction transaction) throws IOException {
		if (currentKey.equals("Method")) {
			transaction.setMethod(currentValue);
		} else if (currentKey.equals("Protocol-Version")) {
			transaction.setProtocolVersion(currentValue);
		} else if (currentKey.equals("Protocol")) {
			transaction.setProtocol(currentValue);
		} else if (currentKey.equals("Host")) {
			transaction.setHost(currentValue);
		} else if (currentKey.equals("Port")) {
			transaction.setPort(Integer.parseInt(currentValue));
		} else if (currentKey.equals("File")) {
			transaction.setFile(currentValue);
		} else if (currentKey.equals("Remote-Address")) {
			transaction.setRemoteAddress(InetAddress.getByName(currentValue));
		} else if (currentKey.equals("Client-Address")) {
			transaction.setClientAddress(InetAddress.getByName(currentValue));
		} else if (currentKey.equals("Start-Time")) {
			transaction.setStartTime(AbstractSessionImporter.parseDate(currentValue));
		} else if (currentKey.equals("DNS-Duration")) {
			transaction.setDnsDuration(Long.parseLong(currentValue));
		} else if (currentKey.equals("Connect-Duration")) {
			transaction.setConnectDuration(Long.parseLong(currentValue));
		} else if (currentKey.equals("Request-Begin-Time")) {
			transaction.setRequestBeginTime(AbstractSessionImporter.parseDate(currentValue));
		} else if (currentKey.equals("Request-Time")) {
			transaction.setRequestCompleteTime(AbstractSessionImporter.parseDate(currentValue));
		} else if (currentKey.equals("Response-Time")) {
			transaction.setResponseBeginTime(AbstractSessionImporter.parseDate(currentValue));
		} else if (currentKey.equals("End-Time")) {
			transaction.setEndTime(AbstractSessionImporter.parseDate(currentValue));
		} else if (currentKey.equals("Request-Header-Size")) {
			transaction.setRequestHeaderSize(Integer.parseInt(currentValue));
		} else if (currentKey.equals("Response-Header-Size")) {
			transaction.setResponseHeaderSize(Integer.parseInt(currentValue));
		} else if (currentKey.equals("Request-Body-Size")) {
			transaction.setRequestSize(Integer.parseInt(currentValue));
		} else if (currentKey.equals("Response-Body-Size")) {
			transaction.setResponseSize(Integer.parseInt(currentValue));
		} else if (currentKey.equals("Exception")) {
			transaction.setException(createException(currentValue));
			transaction.setStatus(ProxyEventStatus.EXCEPTION);
		} else if (currentKey.equals("Request-Body-Decoded")) {
			// Boolean.valueOf gives true only for "true" in any letter case; anything else, null
			// included, gives false.
			transaction.setRequestBodyDecoded(Boolean.valueOf(currentValue));
		} else if (currentKey.equals("Response-Body-Decoded")) {
			transaction.setResponseBodyDecoded(Boolean.valueOf(currentValue));
		} else if (currentKey.equals("Request-Header")) {
			// This uses the protocol version already set on this transaction, so Protocol-Version
			// must come before the header block; otherwise HTTP/1 fields are built.
			transaction.setRequestHeader(parseHeaders(currentBody, true, transaction.getProtocolVersion()));
		} else if (currentKey.equals("Response-Header")) {
			transaction.setResponseHeader(parseHeaders(currentBody, false, transaction.getProtocolVersion()));
		} else if (currentKey.equals("Request-Body")) {
			transaction.setRequestBody(currentBody);
		} else if (currentKey.equals("Response-Body")) {
			transaction.setResponseBody(currentBody);
		} else {
			log.warning("Unrecognized field: " + currentKey);
		}
	}

	private void parseLine(String line) throws IOException {
		// Text lines are passed through recode with UTF-8, the encoding the exporter writes them
		// in.
		line = HttpMessageParser.recode(line, "UTF-8");
		if (line.length() > 0) {
			// A line with no colon makes substring(0, -1) throw, and a colon at the very end makes
			// charAt run past the line. Both are reported below as a malformed line.
			int colon = line.indexOf(':');

			try {
				currentKey = line.substring(0, colon);
				if (line.charAt(colon + 1) == ' ') {
					currentValue = line.substring(colon + 2);
					currentBody = null;
				} else if (line.charAt(colon + 1) == '<' && line.charAt(colon + 2) == '<') {
					// Everything after "<<" is the terminator. Its Latin-1 bytes are matched
					// against raw lines, just as the exporter chose it against the Latin-1 text of
					// the body.
					String terminator = line.substring(colon + 3);
					byte[] terminatorBytes = HttpMessageParser.toLatin1Bytes(terminator);
					currentValue = null;

					ByteArrayOutputStream body = new ByteArrayOutputStream(8192);
					int len;
					// The exporter ends the body with a line break before the terminator, the same
					// break the terminator line ends with ("\n" or "\r\n"); it is not part of the body.
					int lineBreak = 1;
					len = reader.readLineInto(buffer, 0, buffer.length);
					while(len != -1) {
						// A raw line beginning with the terminator ends the block. It is pushed
						// back so that readLine below consumes it and checks it.
						if (startsWithBytes(buffer, 0, len, terminatorBytes, 0, terminatorBytes.length)) {
							if (len > 1 && buffer[len - 1] == '\n' && buffer[len - 2] == '\r') {
								lineBreak = 2;
							}
							reader.unread(buffer, 0, len);
							break;
						}
						
						body.write(buffer, 0, len);
						len = reader.readLineInto(buffer, 0, buffer.length);
					}
					currentBody = body.toByteArray();
					// E.g. a body "abc" is written as "abc", a line break, then the terminator.
					// The collected bytes are "abc\n", and dropping one byte restores "abc"; with
					// "\r\n" breaks two bytes are dropped. An empty body collects just the break,
					// which leaves zero bytes.
					if (currentBody.length >= lineBreak && currentBody[currentBody.length - 1] == '\n') {
						currentBody = Arrays.copyOf(currentBody, currentBody.length - lineBreak);
					}

					line = reader.readLine();
					// The comparison is trimmed so line breaks or spaces around the terminator do
					// not fail it. Reaching end of file before the terminator is an error.
					if (line == null || !line.trim().equals(terminator)) {
						throw new IOException("Block incorrectly terminated at line " + lineNumber + ": " + line);
					}
				} else {
					throw new IOException("Malformed line near " + lineNumber + ": " + line);
				}
			} catch (StringIndexOutOfBoundsException e) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			} catch (NumberFormatException e) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			}
		} else {
			currentKey = null;
		}
	}
	
	/**
	 * Returns true when the first startsLength bytes of array equal those of startsWith. A line
	 * shorter than the prefix never matches.
	 */
	private static boolean startsWithBytes(byte[] array, int offset, int length, byte[] startsWith, int startsOffset, int startsLength) {
		if (length < startsLength) {
			return false;
		}
		
		for (int i = 0; i < startsLength; i++) {
			if (array[i] != startsWith[i]) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Reads the header block with a fresh parser over the bytes. "HTTP/2.0" selects Http2Fields;
	 * any other version, null included, selects HttpFields.
	 */
	private static HttpFields parseHeaders(byte[] headers, boolean request, String protocolVersion) throws IOException {
		try (HttpMessageParser reader = new HttpMessageParser(new ByteArrayInputStream(headers))) {
			final HttpFields result = "HTTP/2.0".equals(protocolVersion) ? new Http2Fields() : new HttpFields();
			result.read(reader, request);
			return result;
		}
	}

	/**
	 * Splits at the first ": " and loads that class without initializing it. If it is an
	 * Exception, it is built with the message, or with no arguments when nothing follows. E.g.
	 * "java.net.ConnectException: refused" gives new ConnectException("refused"). A value without
	 * ": ", an unfound class, a non-Exception class or an unusable constructor gives a
	 * ProxyException holding the whole string.
	 */
	private static Exception createException(String stringValue) {
		int colonPos = stringValue.indexOf(": ");

		Exception result = null;
		try {
			if (colonPos != -1) {
				String className = stringValue.substring(0, colonPos);
				Class<?> c = Class.forName(className, false, SessionTraceImporter.class.getClassLoader());
				if (Exception.class.isAssignableFrom(c)) {
					if (colonPos + 2 < stringValue.length()) {
						result = (Exception) c.getConstructor(STRING_PARAM_TYPES).newInstance(new Object[] { stringValue.substring(colonPos + 2) });
					} else {
						result = (Exception) c.getDeclaredConstructor().newInstance();
					}
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		if (result == null) {
			result = new ProxyException(stringValue);
		}
		return result;
	}
}
