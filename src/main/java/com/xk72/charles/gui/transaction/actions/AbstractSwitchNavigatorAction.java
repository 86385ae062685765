/*
 * Base for actions that pass a fixed set of model nodes to a navigator. When triggered, the action
 * sends the navigator a new ActionEvent that has this action as its source and a command string
 * chosen by the subclass; the nodes travel only through that source, via getNodes.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Base class for actions that change navigator.
 */
public abstract class AbstractSwitchNavigatorAction extends AbstractAction {

  private final ModelNode[] nodes;
  private final Navigator<?> navigator;

  public AbstractSwitchNavigatorAction(String name, ModelNode[] nodes, Navigator<?> navigator) {
    super(name);

    this.nodes = nodes;
    this.navigator = navigator;
  }

  public AbstractSwitchNavigatorAction(String name, ModelNode node, Navigator<?> navigator) {
	  // The node is wrapped in a one-element array, so nodes is never null here, even for a null
	  // node, and actionPerformed will always dispatch.
	  this(name, new ModelNode[] {node}, navigator);
	}

  @Override
  public void actionPerformed(ActionEvent event) {
    if (nodes != null) {
      // The event id is 0, and the original event is not forwarded; the navigator sees only this
      // action and the command string.
      navigator.dispatchAction(new ActionEvent(this, 0, actionCommand()));
    }
  }

  protected abstract String actionCommand();


	public ModelNode[] getNodes() {
    return nodes;
  }

  public Navigator<?> getNavigator() {
    return navigator;
	}
}
