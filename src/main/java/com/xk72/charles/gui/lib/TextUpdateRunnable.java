/*
 * Runnable that passes a captured text to a DelayedDocumentListener's onDelayedText; flushPending
 * posts it to the Swing event thread.
 */
package com.xk72.charles.gui.lib;

final class TextUpdateRunnable implements Runnable
{
  private DelayedDocumentListener ithaca;
  private String text;
  
  TextUpdateRunnable(DelayedDocumentListener ithaca, String text)
  {
    this.ithaca = ithaca;
    this.text = text;
  }

  public final void run() 
  {
    ithaca.onDelayedText(text);
  }
}
