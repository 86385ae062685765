/*
 * Tree-table model over parsed JSON, with Name, Type and Value columns. createNode picks a node
 * class for each value, and nodes build their children on demand through loadChild. The fire
 * overrides let nodes in this package report inserts, changes and removals after editing their
 * backing JSON. uniqueName produces property names that do not clash with existing ones.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import com.xk72.json.JsonMethodParser;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTreeModel extends com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel {
   static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel");
   private static JsonNode[] nodeCache = new JsonNode[0];

   /**
    * Returns the name unchanged if it is not taken, otherwise a variant with a numeric suffix that is not among the names.
    */
   public static String uniqueName(String name, Iterator<String> names) {
      Set<String> allNames = new HashSet<String>();

      while(names.hasNext()) {
         allNames.add(names.next());
      }

      // Examples: a taken "id" gives "id_0", then "id_1" if that is also taken. A taken "item_2"
      // gives "item_3". A taken "a_b" gives "a_b_0", and a null name gives "new_prop_0".
      if (name == null || allNames.contains(name)) {
         String baseName;
         int suffix = 0;
         if (name == null) {
            baseName = "new_prop_";
         } else {
            int paramStart;
            // 95 is the character code of '_'. Only the text after the last underscore is read as
            // a number.
            if ((paramStart = name.lastIndexOf(95)) < 0) {
               baseName = name + "_";
            } else {
               try {
                  // A suffix that parses adds one, so "x_0" continues at 1. A suffix of "-1" adds
                  // up to 0, which is treated like no number, giving "x_-1_0". Integer.MAX_VALUE
                  // wraps around to a negative suffix.
                  suffix = Integer.parseInt(name.substring(paramStart + 1)) + 1;
               } catch (NumberFormatException e) {
               }

               if (suffix == 0) {
                  baseName = name + "_";
               } else {
                  baseName = name.substring(0, paramStart + 1);
               }
            }
         }

         // The loop ends because the suffix keeps rising while the set of taken names is finite.
         do {
            name = baseName + Integer.toString(suffix);
            ++suffix;
         } while(allNames.contains(name));
      }

      return name;
   }

   public JSONTreeModel(Object rootObject) {
      super(null);
      // Parent null with index -1 marks the root. Any value other than an object or array becomes
      // a JsonPrimitiveNode.
      this.root = this.createNode((JsonNode)null, -1, (String)null, rootObject);
   }

   public final void setRootObject(Object rootObject) {
      // The root is rebuilt rather than edited, and listeners receive a structure change with the
      // new root as the path.
      this.root = this.createNode((JsonNode)null, -1, (String)null, rootObject);
      this.fireTreeStructureChanged(this.root, new Object[]{this.root}, (int[])null, (JsonNode[])null);
   }

   @Override
   public int getColumnCount() {
      return 3;
   }

   @Override
   public String getColumnName(int column) {
      // The "Type" column shows the node's label, and any column index above 1 is treated as the
      // value column.
      return column == 0 ? "Name" : (column == 1 ? "Type" : "Value");
   }

   @Override
   public Class<?> getColumnClass(int column) {
      // Column 0 reports TreeTableModel so the tree table draws the tree in that column.
      return column == 0 ? com.xk72.charles.gui.lib.treetable.TreeTableModel.class : String.class;
   }

   @Override
   public Object getValueAt(Object node, int column) {
      // Column 0 returns the node itself, which the tree renderer then draws.
      return column == 0 ? node : (column == 1 ? this.getNodeName(node) : this.getNodeValue(node));
   }

   @Override
   public Object getChild(Object parent, int index) {
      return this.getChildNode(parent, index);
   }

   @Override
   public int getChildCount(Object parent) {
      return this.getChildNodeCount(parent);
   }

   protected String getNodeName(Object node) {
      return ((JsonNode)node).getLabel();
   }

   protected Object getNodeValue(Object element) {
      return ((JsonNode)element).getValue();
   }

   /**
    * Type name shown for a scalar value, e.g. "String" or "Number".
    */
   private static String getTypeName(Object value) {
      // Values that are not strings, booleans or numbers are shown by their class's simple name.
      // The value must be non-null because of getClass().
      return value instanceof String ? "String" : (value instanceof Boolean ? "Boolean" : (value instanceof Number ? "Number" : value.getClass().getSimpleName()));
   }

   // Redeclared here so the nodes of this package can report their edits.
   @Override
   protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
      super.fireTreeNodesChanged(source, path, childIndices, children);
   }

   @Override
   protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
      super.fireTreeNodesInserted(source, path, childIndices, children);
   }

   @Override
   protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
      super.fireTreeNodesRemoved(source, path, childIndices, children);
   }

   protected Object getChildNode(Object internalNode, int childIndex) {
      // Children come from the node's own loadChild, not from the model.
      return ((JsonNode)internalNode).loadChild(childIndex);
   }

   @Override
   public boolean isLeaf(Object node) {
      // Only object, array and root-primitive nodes count as non-leaf. Key-value and null nodes
      // are always leaves.
      return !(node instanceof JsonObjectNode) && !(node instanceof JsonArrayNode) && !(node instanceof JsonPrimitiveNode);
   }

   protected final JsonNode createNode(JsonNode parent, int index, String key, Object value) {
      // The choice runs in this order: JSONObject, then JSONArray, then no parent (a scalar root
      // becomes a JsonPrimitiveNode), then JSONObject.NULL, then any other keyed scalar. Object
      // values are cast to JsonMethodParser, so they must be of that type. Example: a member value
      // of 5 gives a key-value node of type "Number".
      return (JsonNode)(value instanceof JSONObject ? new JsonObjectNode(this, key, (JsonMethodParser)value, parent, index) : (value instanceof JSONArray ? new JsonArrayNode(this, key, (JSONArray)value, parent, index) : (parent == null ? new JsonPrimitiveNode(this, value) : (value == JSONObject.NULL ? new JSONNullNode(this, key, value, parent, index) : new JsonKeyValueNode(this, key, getTypeName(value), value, parent, index)))));
   }

   protected int getChildNodeCount(Object internalNode) {
      return ((JsonNode)internalNode).getChildCount();
   }

   /**
    * Calls fireTreeNodesChanged; the flag argument has no effect.
    */
   static void fireTreeNodesChanged(JSONTreeModel model, Object source, Object[] path, int[] childIndices, Object[] children, boolean flag) {
      model.fireTreeNodesChanged(source, path, childIndices, children);
   }
}
