/*
 * Callback interface for a descendant being added, removed or changed, each described by a
 * ModelEvent.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelDescendantListener extends EventListener {
  void modelDescendantAdded(final ModelEvent event);

  void modelDescendantRemoved(final ModelEvent event);

  void modelDescendantChanged(final ModelEvent event);
}
