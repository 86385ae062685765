package com.xk72.charles.gui.transaction.viewers;

/**
 * A viewer whose way of showing content can be set, e.g. the message type a protobuf viewer
 * decodes with, from a Viewer Mapping or View As choice.
 */
public interface ConfigurableViewer {

	/** Sets the content type configuration to view with; null returns to the viewer's own choice */
	void setViewerConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig viewerConfig);
}
