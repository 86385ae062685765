/*
 * Shows a request panel above a response panel in a vertical split pane, with an optional header
 * component above both. The constructor only builds the empty split pane, so installComponents
 * must run before the two child components appear in it; clear empties it again. Node selection,
 * hits, reset and validity are passed on to the two child panels, and each component this panel
 * hands out carries a client property that points back to it.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A panel that shows the request and response in a split pane.
 */
public final class RequestResponsePanel extends AbstractTransactionPanel implements TransactionComponent {
	private static final String DIVIDER_LOCATION_KEY = "RequestResponsePanel.DIVIDER_LOCATON";

	private final JSplitPane splitPane;

	private final TransactionComponent requestPanel;
	private final TransactionComponent responsePanel;

	public RequestResponsePanel(TransactionComponent requestPanel, TransactionComponent responsePanel) {
    super();
		title = "Contents";
		this.requestPanel = requestPanel;
		this.responsePanel = responsePanel;

		// The initial divider location is 150, and the split pane stores the divider position
		// under DIVIDER_LOCATION_KEY.
		splitPane = new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, DIVIDER_LOCATION_KEY, 150);
		// Tags the Swing component with this panel, so code holding only the component can get
		// back to the panel; the outer panel in getComponent gets the same tag.
		splitPane.putClientProperty("myClientProperty", this);
	}

	public final void installComponents() {
		splitPane.setTopComponent(requestPanel.getComponent());
		splitPane.setBottomComponent(responsePanel.getComponent());
	}

  public final void clear() {
		splitPane.removeAll();
  }

  @Override
  public final void reset() {
    requestPanel.reset();
    responsePanel.reset();
  }

  @Override
  public final Component getComponent() {
		// A new outer panel is built on each call while content is set, and because Swing gives a
		// component only one parent, each call moves content and splitPane out of any outer panel
		// built earlier.
		if (content != null) {
      JPanel outerPanel = new JPanel(new BorderLayout());
      outerPanel.add(content, BorderLayout.NORTH);
      outerPanel.add(splitPane, BorderLayout.CENTER);
      outerPanel.putClientProperty("myClientProperty", this);
      return outerPanel;
		} else {
			return splitPane;
		}
  }

  @Override
  public final void setNodes(ModelNode[] nodes) {
		requestPanel.setNodes(nodes);
		responsePanel.setNodes(nodes);
  }

  @Override
  public final void setNodeHit(ModelNodeHit nodeHit) {
		// Hits reported at 1, 2 or 16 go only to the request panel, and hits at 4 or 8 go only to
		// the response panel; any other value is ignored.
		switch (nodeHit.getWhere()) {
			case 1 :
			case 2 :
			case 16 :
				requestPanel.setNodeHit(nodeHit);
        break;
			case 4 :
			case 8 :
				responsePanel.setNodeHit(nodeHit);
				break;
			default :
		}
  }

  @Override
  public final boolean isValid() {
		// The request panel is checked first, so the response panel's isValid is not called when
		// the request panel is invalid.
		if (!requestPanel.isValid()) {
			return false;
		}

		if (!responsePanel.isValid()) {
			return false;
		}

  	return true;
  }
}
