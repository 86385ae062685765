package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;
import com.xk72.util.ObjectStoreMarker;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * A transaction viewer is a pluggable view panel for showing a transaction.
 */
public interface TransactionViewer {

	/** Flag bit (value 8) for hasFlags() marking an editable viewer */
	int FLAG_EDITABLE = 8;

	/** Flag bit (value 4) marking a viewer displaying the main transaction body content */
	int FLAG_CONTENT = 4;

	/** Flag bit (value 2) marking a viewer displaying response data */
	int FLAG_RESPONSE = 2;

	/** Flag bit (value 1) marking a viewer displaying request data */
	int FLAG_REQUEST = 1;

	/** Returns the enumerated instance of this viewer's content type */
	ViewerContentType getContentType();

	/** Returns the component associated with this viewer */
	JComponent getComponent();

	/** Returns the index of this viewer */
	int getIndex();

	/**
	 * Returns whether the viewer matches the parameters given.
	 * @param transaction The transaction
	 * @param writeFlags A combination of the constants FLAG_REQUEST, FLAG_RESPONSE, FLAG_CONTENT and FLAG_EDITABLE
	 * @return True if the flags match; false otherwise
	 */
	boolean hasFlags(Transaction transaction, int writeFlags);

	/** Returns the currently selected index of this viewer */
	int getSelectedIndex();

	/**
	 * Causes the viewer to select the row given.
	 * @param transaction The transaction to apply to
	 * @param row The row ordinal to select
	 */
	void selectRow(Transaction transaction, int row);

	/**
	 * Returns the offset of the given hit in this viewer.
	 * @param hit The hit whose offset is being asked for
	 * @return The offset, or null if not found
	 */
	Integer findHitOffset(ModelNodeHit hit);

	/**
	 * Causes the viewer to select the hit indicated.
	 * @param hit The hit that is to be selected
	 */
	void selectHit(ModelNodeHit hit);

	/** Requests that this component create a popup menu */
	TransactionViewerPopupMenu getPopupMenu(Transaction transaction);

	/**
	 * Applies pending changes to this viewer.
	 * @param now Whether to apply the changes now
	 * @return Whether the viewer applied, or is prepared to apply, the changes
	 */
	boolean applyFilter(boolean now);

	/** Requires the viewer to refresh its content */
	void refresh();

	/** Binds a mouse listener for the viewer */
	void addMouseListener2(MouseListener mouseListener);

	/** Returns the title of the viewer */
	String getTitle();

	@ObjectStoreMarker
	enum ViewerContentType {

		HTML("HTML"),
		CSS("CSS"),
		IMAGE("Image"),
		XML("XML"),
		JAVASCRIPT("JavaScript"),
		JSON("JSON"),
		SWF("SWF"),
		AMF("AMF"),
		PROTOBUF("Protocol Buffers"),
		URL_ENCODED("URL Encoded"),
		MULTIPART("Multipart");

		private final String displayName;

		private ViewerContentType(String displayName) {
			this.displayName = displayName;
		}

		public final String getDisplayName() {
			return displayName;
		}

		/**
		 * The display name is returned, so PROTOBUF prints as "Protocol Buffers". valueOf still needs
		 * the constant name, not this text.
		 */
		@Override
		public final String toString() {
			return getDisplayName();
		}
	}
}
