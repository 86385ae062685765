/*
 * Shows a transaction's decoded protobuf messages in text format in an editor pane, with a marker
 * line between consecutive messages. Search hits from only two location codes map into this view,
 * always at the start; revealing a hit is deferred to the Swing event thread.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

public class ProtobufTextViewer extends AbstractProtocolBuffersViewer {

	/**
	 * Written only between messages, never before the first or after the last.
	 */
	private static String messageSeparator = ">--------------------------------next message--------------------------------<\n";

	protected AbstractContentViewer textViewer;

	public ProtobufTextViewer() {
		this(false);
	}

	protected ProtobufTextViewer(boolean secure) {
		this.textViewer = new ProtobufPaneViewer(secure);
	}

	@Override
	public final String getTitle() {
		return "Protobuf Text";
	}

	@Override
	public final int getIndex() {
		return 110;
	}

	@Override
	protected ViewerComponent createView(TypeResolver typeResolver, Transaction transaction) {
		return textViewer.setContentAndGetView(formatMessages(typeResolver.getMessages()));
	}

	protected static String formatMessages(List<Message> messages) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Message message : messages) {
			try {
				if (!first) {
					sb.append(messageSeparator);
				} else {
					first = false;
				}
				// A message whose printing throws IOException keeps whatever text was already
				// appended, and the loop moves on.
				TextFormat.print(message, sb);
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	@Override
	public final Integer findHitOffset(ModelNodeHit hit) {
		// Only hits with location code 2 or 8 map here, always to offset 0; any other code gives
		// null.
		if (hit.getWhere() != 2 && hit.getWhere() != 8) {
			return null;
		}
		return 0;
	}

	@Override
	public final void showHit(ModelNodeHit hit) {
		// HitRevealTask is queued to run later on the event dispatch thread.
		SwingUtilities.invokeLater(new HitRevealTask(this, hit));
	}

	@Override
	public final void addMouseListener2(MouseListener mouseL) {
		this.textViewer.getEditorPane().addMouseListener(mouseL);
	}
}
