/*
 * Clears the main frame's cursor back to its default, undoing the wait cursor set before an upload
 * started; it is queued on the Swing event thread.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;

final class CursorResetTask implements Runnable {

  private GistUploader uploader;

  CursorResetTask(GistUploader uploader) {
  }

  @Override
  public final void run() {
    CharlesFrame.getInstance().setCursor(null);
  }

}
