/*
 * Updates the Secure Store settings widgets each time the certificate store reports a new state.
 * The caller supplies all six components, and stateChanged switches between a message panel with
 * store actions and the real content.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.StoreStateListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** State view for the Charles Secure Store **/
final class SecureStoreStateView implements StoreStateListener {

    /**
     * These components are built by the caller; this view only changes their text, visibility and
     * enabled flags.
     */
    private JTextArea messageArea;
    private JPanel storePanel;
    private JComponent contentComponent;
    private JButton unlockButton;
    private JButton importButton;
    private JButton createButton;

    SecureStoreStateView(final JTextArea messageArea,
                         final JPanel storePanel,
                         final JComponent contentComponent,
                         final JButton unlockButton,
                         final JButton importButton,
                         final JButton createButton) {
        this.messageArea = messageArea;
        this.storePanel = storePanel;
        this.contentComponent = contentComponent;
        this.unlockButton = unlockButton;
        this.importButton = importButton;
        this.createButton = createButton;
    }

	@Override
	public final void stateChanged(final SSLCertificateStore.State state) {
		// LOCKED enables unlocking or importing, and UNINITIALISED enables only creating. UNLOCKED
		// hides the message panel but leaves the button flags and message text as the previous
		// state set them. Any other state changes nothing.
		switch (state) {
			case LOCKED:
				messageArea.setText("The Charles Secure Store is locked, you must unlock it for Charles to access your private SSL Certificates.");
				storePanel.setVisible(true);
				contentComponent.setVisible(false);
                unlockButton.setEnabled(true);
                importButton.setEnabled(true);
                createButton.setEnabled(false);
				break;
			case UNLOCKED:
				storePanel.setVisible(false);
				contentComponent.setVisible(true);
				break;
			case UNINITIALISED:
				messageArea.setText("You must create a Charles Secure Store to import private SSL Certificates into Charles.");
				storePanel.setVisible(true);
				contentComponent.setVisible(false);
                unlockButton.setEnabled(false);
                importButton.setEnabled(false);
                createButton.setEnabled(true);
				break;
			default:
				break;
		}
	}
}
