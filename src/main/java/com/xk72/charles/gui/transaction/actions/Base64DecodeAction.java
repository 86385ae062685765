/*
 * Base for context actions that decode a body string from the subclass as Base 64 and show the
 * bytes read-only in a hex/ASCII pane. The pane sits in a 700×200 scroll pane shown in a dialog
 * next to the source component; if decoding fails, an error is reported and no dialog opens.
 */
package com.xk72.charles.gui.transaction.actions;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.TableRowDialogs;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

public abstract class Base64DecodeAction extends AbstractAction {

  private final Component source;

  protected Base64DecodeAction(Component source) {
    super("Base 64 Decode");

    this.source = source;
  }

  protected abstract String getBody();

  @Override
	public void actionPerformed(ActionEvent event) {
		final byte[] bytes;

		try {
			// Uses the basic decoder, which rejects any character outside the Base 64 alphabet,
			// including line breaks. Any exception here, including one from a null body, ends up
			// in the error branch.
			bytes = Base64.getDecoder().decode(getBody());
		} catch (Exception e) {
			CharlesContext.getInstance().error("Failed to decode Base 64. Probably not valid Base 64 input.");
			return;
		}

    final HexAsciiTextPane pane = new HexAsciiTextPane();
		pane.setEditable(false);
		pane.setBytes(bytes);

		final JScrollPane scrollPane = new JScrollPane(pane);
		scrollPane.setPreferredSize(new Dimension(700, 200));

		TableRowDialogs.showDialogAt(scrollPane, source, null);
	}
}
