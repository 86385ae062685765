/*
 * Base for transaction panels that holds a title and an optional header component in protected
 * fields, which subclasses assign directly; getTitle is final and returns whatever title was
 * assigned.
 */
package com.xk72.charles.gui.transaction;

import javax.swing.JComponent;

public abstract class AbstractTransactionPanel implements TransactionComponent {
  protected String title;
	/**
	 * When this is null, RequestResponsePanel.getComponent returns its split pane alone; otherwise
	 * the component is placed above the split pane.
	 */
	protected JComponent content;

  @Override
  public final String getTitle() {
    return title;
  }
  private void setTitle(String title) {
    this.title = title;
  }

  private JComponent getContent() {
    return content;
  }
  private void setContent(JComponent content) {
    this.content = content;
  }
}
