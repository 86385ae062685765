package com.xk72.charles.gui.transaction;

/**
 * Thrown when the shown view refuses to be replaced because it is not ready to be left, e.g. it
 * holds an edit in progress. The caller keeps the previous selection.
 */
public class ViewChangeFailedException extends RuntimeException {

  /**
   * Carries no message or cause; throwing it only signals that the view refused the change.
   */
  public ViewChangeFailedException() {
    super();
  }
}
