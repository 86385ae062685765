/*
 * Callback that writes an edited Map Local mapping back into a list at a fixed index. It then
 * switches the tool's configuration on if it was off, refreshes the tool and saves the
 * configuration.
 */
package com.xk72.charles.tools;

import java.util.List;

final class MapLocalMappingSetter implements com.xk72.charles.gui.lib.ValueCallback {
   private List list;
   private int index;
   private MapLocalTool$MapLocalConfiguration configuration;
   private MapLocalTool tool;

   MapLocalMappingSetter(MapLocalTool tool, List list, int index, MapLocalTool$MapLocalConfiguration configuration) {
      this.tool = tool;
      this.list = list;
      this.index = index;
      this.configuration = configuration;
   }

   private void storeMapping(MapLocalTool$MapLocalConfiguration$MapLocalMapping map) {
      this.list.set(this.index, map);
      if(!this.configuration.isToolEnabled()) {
         this.configuration.setToolEnabled(true);
      }

      this.tool.update();
      this.tool.ctx.saveConfig();
   }

   @Override
   public final void accept(Object value) {
      // The cast throws ClassCastException for any other value type, and List.set throws
      // IndexOutOfBoundsException unless the list still holds an element at index.
      MapLocalTool$MapLocalConfiguration$MapLocalMapping mo = (MapLocalTool$MapLocalConfiguration$MapLocalMapping)value;
      List list = this.list;
      int i = this.index;
      MapLocalTool$MapLocalConfiguration cfg = this.configuration;
      list.set(i, mo);
      if(!cfg.isToolEnabled()) {
         cfg.setToolEnabled(true);
      }

      // Refresh the tool from the changed list and enabled flag first, then persist both through
      // the tool's context.
      this.tool.update();
      this.tool.ctx.saveConfig();
   }
}
