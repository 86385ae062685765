/*
 * Tree node for a JSON null member, labelled "Null" through JsonKeyValueNode.
 */
package com.xk72.charles.gui.transaction.viewers.json;

public final class JSONNullNode extends JsonKeyValueNode {
   private JSONTreeModel owner;

   public JSONNullNode(JSONTreeModel model, String name, Object value, JsonNode parent, int index) {
      super(model, name, "Null", value, parent, index);
   }
}
