/*
 * Receives a content-type viewer mapping as a callback value and turns it on. When addToMappings
 * is set it also appends the mapping to the manager's configuration list, switches the whole tool
 * on if it was off, fires an update to listeners and saves the configuration.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.ValueCallback;

final class MappingEnabler implements ValueCallback {
  private boolean addToMappings;
  private TransactionViewerContentTypeManager manager;

  MappingEnabler(TransactionViewerContentTypeManager manager, boolean addToMappings) {
    this.manager = manager;
    this.addToMappings = addToMappings;
  }

  private void addMapping(TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping) {
    TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration config = manager.configuration;
    mapping.setEnabled(true);
    // With addToMappings true, a mapping already in the list is added a second time.
    if (addToMappings) {
      config.getMappings().add(mapping);
    }
    if (!config.isToolEnabled()) {
      config.setToolEnabled(true);
    }
    config.fireUpdated();

    CharlesContext.getInstance().saveConfig();
  }

  @Override
  public final void accept(Object o) {
    // Any value that is not a ViewerContentTypeMapping throws ClassCastException here.
    addMapping((TransactionViewerContentTypeManager$ViewerContentTypeMapping) o);
  }
}
