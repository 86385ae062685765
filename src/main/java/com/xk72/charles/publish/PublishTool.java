/*
 * Exposes the main frame's publish-Gist action as an action-only tool with that label; the tool
 * adds no behaviour of its own.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class PublishTool extends ActionOnlyCharlesTool {

  public PublishTool() {
    super("Publish Gist");
  }

  @Override
  public Action getAction() {
    return CharlesFrame.getInstance().getActionSwitchboard().publishGistAction;
  }

}
