package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Session frame of a validation run: the validated responses under their hosts and paths, with
 * the validation of the selected response, path or nodes on the right.
 */
public class ValidatorSessionFrame extends AbstractSessionFrame {

  /**
   * Bumped only by the untitled constructor, so untitled runs are named "Validation 1",
   * "Validation 2" and so on.
   */
  private static int sessionCount = 1;

  private ValidationViewFrame validationViewPanel;

  private PathValidatorFrame pathViewPanel;

  /**
   * Opened from a file, so sessionCount is left alone.
   */
  public ValidatorSessionFrame(ValidatorSession session, File initialFile) {
    super(session, initialFile);
  }

  public ValidatorSessionFrame(ValidatorSession session) {
    // Shared by every window of this class: the name takes the current count, then the count goes
    // up.
    super(session, "Validation " + (sessionCount++));
  }

  @Override
  protected void init() {
    // Created before super.init(), so the view methods below find them set.
    this.validationViewPanel = new ValidationViewFrame(this);
    this.pathViewPanel = new PathValidatorFrame(this);
    super.init();
  }

  @Override
  protected void viewModelNode(ModelNode node) {
    // A node of any other kind leaves the current view panel as it was.
    if (node instanceof ValidatorTransaction) {
      this.validationViewPanel.show(node);
      setCurrentViewPanel(this.validationViewPanel);
    } else if (node instanceof Path) {
      this.pathViewPanel.show(node);
      setCurrentViewPanel(this.pathViewPanel);
    }
  }

  @Override
  protected void viewModelNodes(ModelNode[] nodes) {
    // Several nodes always go to the validation view, whatever their kinds.
    this.validationViewPanel.show(nodes);
    setCurrentViewPanel(this.validationViewPanel);
  }

  @Override
  protected void clearViewer() {
    // Both panels are cleared, not only the current one, so neither keeps a stale response.
    this.validationViewPanel.clear();
    this.pathViewPanel.clear();
    super.clearViewer();
  }

  @Override
  public void updateUI() {
    // The panels are still null when this runs before init().
    super.updateUI();
    if (this.validationViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.validationViewPanel.getComponent());
    }
    if (this.pathViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.pathViewPanel.getComponent());
    }
  }
}
