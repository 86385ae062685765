/*
 * Receives the state of the alert's opt-out choice and, when it is selected, marks the Gist URL
 * notice as already warned so GistUploader skips it next time; an unselected state changes
 * nothing.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.lib.Enableable;

final class GistUrlWarningCallback implements Enableable {

  private GistPublishedNotifier owner;

  // --------------------------------------------------------------------------

  GistUrlWarningCallback(GistPublishedNotifier ownerGistPublishedNotifier) {
    owner = ownerGistPublishedNotifier;
  }

  // --------------------------------------------------------------------------

  @Override
  public final void setEnabled(boolean selected) {
    if (selected) {
      owner.charlesContext.getConfiguration().getUserInterfaceConfiguration().changeWarned("publish.gist.url", true);
    }
  }

}
