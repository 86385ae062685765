/*
 * Tree node for a JSON array. Children are created on demand by the model's createNode with keys
 * such as "[0]". insert and append change the backing JSONArray, notify the model, and rename the
 * elements after the insertion point.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayNode extends JsonNode {
   private final JSONArray array;
   private JSONTreeModel owner;

   public JsonArrayNode(JSONTreeModel model, String name, JSONArray array, JsonNode parent, int index) {
      super(model, name, parent, index);
      this.owner = model;
      this.array = array;
   }

   public final JSONArray getArray() {
      return this.array;
   }

   @Override
   public final String getValueText() {
      return com.xk72.json.JSONUtils.valueToString(this.array);
   }

   @Override
   public final String getLabel() {
      return "Array";
   }

   @Override
   public final Object getValue() {
      // Arrays have no scalar value, so the model's Value column gets null for them.
      return null;
   }

   @Override
   public final int getChildCount() {
      return this.array.length();
   }

   @Override
   public final JsonNode getChild(int index) {
      try {
         // An index outside the array makes get throw, and the node is then null.
         return this.owner.createNode(this, index, "[" + index + "]", this.array.get(index));
      } catch (JSONException e) {
         return null;
      }
   }

   public final void append(Object newChild) {
      this.insert(this.array.length(), newChild);
   }

   public final void insert(int index, Object newChild) {
      // A null child is ignored, with no change and no event.
      if (newChild != null) {
         com.xk72.json.JSONUtils.insert(this.array, index, newChild);
         this.insertChildSlot(index);
         this.owner.fireTreeNodesInserted(this, this.getPath(), new int[]{index}, new JsonNode[]{this.loadChild(index)});
         // Elements after the new one moved up by one place. Example: inserting at 1 into [a,b,c]
         // makes b and c "[2]" and "[3]".
         this.reindexFrom(index + 1);
      }

   }

   /**
    * Renames the nodes from the given index on to their new positions and notifies the model.
    */
   public final void reindexFrom(int index) {
      int length = this.array.length();
      // When the index is at or past the end, as after an append, nothing is renamed and no event
      // fires.
      if (index < length) {
         int[] reIndexes = new int[length - index];
         JsonNode[] reIndexNodes = new JsonNode[length - index];

         for(int x = 0; x < reIndexes.length; ++x) {
            reIndexes[x] = index + x;
            reIndexNodes[x] = this.loadChild(index + x);
            reIndexNodes[x].setKey("[" + (index + x) + "]");
         }

         // A single change event covers every renamed child, for example indices {2,3} when the
         // length is 4 and the index is 2.
         this.owner.fireTreeNodesChanged(this, this.getPath(), reIndexes, reIndexNodes);
      }

   }
}
