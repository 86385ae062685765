package com.xk72.charles.gui;

/**
 * Thrown by the main frame's static accessors when no main frame exists, as in headless mode.
 */
public class NoCharlesFrameException extends RuntimeException {
  /**
   * Unchecked, so accessors that throw it need not declare it.
   */
  public NoCharlesFrameException() {
    super("No main frame exists");
  }
}
