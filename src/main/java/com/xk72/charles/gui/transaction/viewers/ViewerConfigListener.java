/*
 * Callback that receives a ViewerContentTypeConfig when a viewer configuration changes.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface ViewerConfigListener {

	void configChanged(TransactionViewerContentTypeManager.ViewerContentTypeConfig config);
}
