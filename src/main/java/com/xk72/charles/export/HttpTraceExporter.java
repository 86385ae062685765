/*
 * Writes a set of captured HTTP transactions as a plain-text trace: a header block giving the
 * format version and generator, a blank line, then one block per transaction of "Key: value" lines
 * ended by a blank line. export sorts the transactions, opens the two output layers and calls
 * writeTransaction for each, which calls the typed write helpers in a fixed key order. Text goes
 * through a UTF-8 writer, while header and body bytes go straight to the underlying print stream
 * between boundary lines. Because the two layers share one stream, they must be flushed in step.
 * Fields whose value is null are left out rather than written empty.
 */
package com.xk72.charles.export;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HttpTraceExporter extends AbstractSessionExporter {
	private static String formatName = "trace";
	private static String DISPLAY_NAME = "HTTP Trace File";

	/**
	 * Both are set by each export call and used by every write helper. writer encodes onto
	 * printStream, so bytes written to printStream skip the writer's buffer.
	 */
	private PrintStream printStream;
	private PrintWriter writer;

	@Override
	public final String getFileExtension() {
		return formatName;
	}

	@Override
	public final String getDescription() {
		return DISPLAY_NAME;
	}

	@Override
	public final void export(final TransactionCollector transactionCollector, final OutputStream os) throws IOException {
		final List<Transaction> transactions = transactionCollector.getTransactions();
		Collections.sort(transactions, new TransactionSummaryComparator());

		// There is no autoflush. PrintStream and PrintWriter swallow IOExceptions, so failures are
		// only seen through checkError below.
		printStream = new PrintStream(os, false);
		writer = new PrintWriter(new OutputStreamWriter(printStream, "UTF-8"));
		writeStringField("HTTP-Trace-Version", "1.0");
		writeStringField("Generator", "Charles/" + CharlesContext.getInstance().getVersionName());
		writer.println();

		for (Transaction t : transactions) {
			writeTransaction(t);
		}

		writer.flush();
		// The writer's error flag is read before the stream is closed; closing printStream also
		// closes the caller's stream.
		final boolean writerError = writer.checkError();
		printStream.close();
		if (writerError || printStream.checkError()) {
			throw new IOException("Error writing " + DISPLAY_NAME);
		}
	}

	private void writeTransaction(final Transaction t) throws IOException {
		writeStringField("Method", t.getMethod());
		writeStringField("Protocol-Version", t.getProtocolVersion());
		writeStringField("Protocol", t.getProtocol());
		writeStringField("Host", t.getHost());
		// A port of -1 means unset, so no Port line is written.
		if (t.getPort() != -1) {
			writeIntField("Port", t.getPort());
		}
		writeStringField("File", t.getFile());
		writeAddressField("Remote-Address", t.getRemoteAddress());
		writeAddressField("Client-Address", t.getClientAddress());
		writeDateField("Start-Time", t.getStartTime());
		writeLongField("DNS-Duration", t.getDnsDuration());
		writeLongField("Connect-Duration", t.getConnectDuration());
		writeDateField("Request-Begin-Time", t.getRequestBeginTime());
		writeDateField("Request-Time", t.getRequestCompleteTime());
		writeDateField("Response-Time", t.getResponseBeginTime());
		writeDateField("End-Time", t.getEndTime());
		writeIntField("Request-Header-Size", t.getRequestHeaderSize());
		writeIntField("Response-Header-Size", t.getResponseHeaderSize());
		writeLongField("Request-Body-Size", Long.valueOf(t.getRequestSize()));
		writeLongField("Response-Body-Size", Long.valueOf(t.getResponseSize()));
		// The exception is written as one line so the importer can split the class name from the
		// message at the first ": ".
		writeExceptionField("Exception", t.getException());
		writeBooleanField("Request-Body-Decoded", t.isRequestBodyDecoded());
		writeBooleanField("Response-Body-Decoded", t.isResponseBodyDecoded());
		// Headers and bodies come last as multi-line blocks. The importer needs Protocol-Version,
		// written earlier, to choose its header parser.
		writeHeadersField("Request-Header", t.getRequestHeader());
		writeHeadersField("Response-Header", t.getResponseHeader());
		writeBodyField("Request-Body", t.getRequestBody());
		writeBodyField("Response-Body", t.getResponseBody());

		// A blank line ends the transaction; the importer starts a new transaction at the next
		// key.
		writer.println();
	}

	private void writeKey(final String key) {
		writer.print(key);
		writer.print(": ");
	}

	private void writeStringField(final String key, final String value) {
		if (value != null) {
			writeKey(key);
			writer.println(value);
		}
	}

	/**
	 * Int values are always written, even zero, unlike the nullable fields.
	 */
	private void writeIntField(final String key, final int value) {
		writeKey(key);
		writer.println(value);
	}

	/**
	 * The value is boxed so that a null Long drops the whole line.
	 */
	private void writeLongField(final String key, final Long value) {
		if (value != null) {
			writeKey(key);
			writer.println(value);
		}
	}

	private void writeBooleanField(final String key, final boolean value) {
		writeKey(key);
		writer.println(value);
	}

	private void writeDateField(final String key, final Date value) {
		if (value != null) {
			writeKey(key);
			writer.println(formatDate(value));
		}
	}

	private void writeAddressField(final String key, final InetAddress value) {
		if (value != null) {
			writeKey(key);
			writer.println(value.getHostAddress());
		}
	}

	private void writeExceptionField(final String key, final Exception value) {
		if (value != null) {
			writeKey(key);
			// The message is trimmed and its line breaks become spaces, so it cannot start a new
			// key line. With no message the line ends right after ": ", which the importer maps to
			// the no-argument constructor.
			writer.print(value.getClass().getName());
			writer.print(": ");
			if (value.getMessage() != null) {
				writer.println(StringUtils.replace(StringUtils.trim(value.getMessage()), "\n", " "));
			} else {
				writer.println();
			}
		}
	}

	private void writeHeadersField(final String key, final Fields value) throws IOException {
		if (value != null) {
			// Headers are serialized with toByteArray and written as a block, just like a body.
			writeBodyField(key, value.toByteArray());
		}
	}

	/**
	 * The block layout is "Key:<<BOUNDARY", the raw bytes, a line break, then BOUNDARY on its own
	 * line; the importer strips that one line break. The writer is flushed before the raw write so
	 * earlier text is not emitted after the body bytes.
	 */
	private void writeBodyField(final String key, final byte[] body) throws IOException {
		if (body != null) {
			writer.print(key);
			writer.print(":<<");
			final String boundary = createBoundary(body);
			writer.println(boundary);
			writer.flush();
			printStream.write(body);
			writer.println();
			writer.println(boundary);
		}
	}

	/**
	 * Create a boundary that doesn't exist in the given body
	 */
	private static String createBoundary(final byte[] body) {
		// Latin-1 maps each byte to one char, so a text search in bodyText finds the boundary
		// wherever its bytes occur in body.
		final String bodyText = HttpMessageParser.decodeLatin1(body);
		final StringBuffer boundary = new StringBuffer(60);
		boundary.append("--EOF-");
		boundary.append(System.currentTimeMillis());
		boundary.append('-');
		// The boundary gains one random digit per round while it still occurs in the body. E.g. if
		// the body holds "--EOF-1234" and the clock reads 1234, the next try is something like
		// "--EOF-12347". The loop ends because the boundary keeps growing and eventually is longer
		// than the body.
		while(bodyText.indexOf(boundary.toString()) != -1) {
			boundary.append((int) (Math.random() * 10));
		}

		return boundary.toString();
	}
}
