/*
 * XML session export whose writeBody writes nothing, so request and response bodies are left out.
 */
package com.xk72.charles.export;

public class XmlSummaryExporter extends XmlSessionExporter {
	private static String DISPLAY_NAME = "XML Summary File";

	@Override
	public final String getDescription() {
		return DISPLAY_NAME;
	}

	@Override
	protected final void writeBody(final byte[] bodyText, final String name, final boolean isRequest) {
	}
}
