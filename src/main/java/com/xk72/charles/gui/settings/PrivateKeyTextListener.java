/*
 * After DelayedDocumentListener delivers text, asks the PEM import panel to recheck its private
 * key. The delivered text itself is not used.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.DelayedDocumentListener;

final class PrivateKeyTextListener extends DelayedDocumentListener {
	private ImportCertificateHelper$ImportPemPanel importPemPanel;

	PrivateKeyTextListener(ImportCertificateHelper$ImportPemPanel panel) {
		this.importPemPanel = panel;
	}

	@Override
	public final void onDelayedText(String text) {
		this.importPemPanel.checkPrivateKey();
	}
}
