package com.xk72.charles.gui.transaction.editors;

/**
 * Thrown when an editor cannot take a value, e.g. text that does not convert to the cell's type.
 * The cause, where there is one, tells why.
 */
public class EditorException extends RuntimeException {

  /**
   * For a refusal with no underlying exception.
   */
  public EditorException(String message) {
    super(message);
  }

  public EditorException(String message, Throwable cause) {
    super(message, cause);
  }
}
