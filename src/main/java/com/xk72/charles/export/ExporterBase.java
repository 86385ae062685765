package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

public abstract class ExporterBase implements SessionExporter {
	public ExporterBase() {
	}

	@Override
	public final void exportSession(Session session, File file) throws IOException {
		// Try-with-resources closes the file even when the stream export throws.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			exportSession(session, fos);
		}
	}

	@Override
	public final String getName() {
		// The extension sits inside the quoted literal so its letters are not read as date fields;
		// the name has minute resolution, so two exports in the same minute get the same name.
		final SimpleDateFormat sdf = new SimpleDateFormat("'charles'yyyyMMddHHmm'." + getFileExtension() + "'");
		return sdf.format(new Date());
	}

	/**
	 * Returns true if the text contains a character outside the XML character ranges.
	 */
	protected static boolean containsInvalidXmlChars(String content) {
		final int length = content.length();

		for (int i = 0; i < length; ) {
			final int c = content.codePointAt(i);
			i += Character.charCount(c);
			// Stops at the first char outside the ranges; an empty string returns false.
			if (!((c == 0x9) || (c == 0xA) || (c == 0xD) || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null in, null out, as with the other format helpers.
	 */
	protected static String formatAddress(InetAddress address) {
		return (address == null) ? null: address.toString();
	}

	protected static String formatDate(Date date) {
		if (date == null) return null;
		// Uses the JVM default zone, so the same instant exports with a different offset on
		// another machine. ISO-8601 text; zero seconds and fractions are left out, and
		// AbstractSessionImporter.parseDate still accepts that form.
		return OffsetDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toString();
	}

	protected static String formatMillis(Date date) {
		if (date == null) return null;
		// Epoch milliseconds as a decimal string, independent of time zone.
		return Long.toString(date.getTime());
	}

	private static Long toMillis(Date date) {
		if (date == null) return null;
		return date.getTime();
	}

	protected static String formatLong(Long longValue) {
		if (longValue == null) return null;
		return longValue.toString();
	}

	protected static String formatBoxedLong(Long longValue) {
		if (longValue == null) return null;
		return longValue.toString();
	}

	protected static String formatLong(long longValue) {
		return Long.toString(longValue);
	}
}
