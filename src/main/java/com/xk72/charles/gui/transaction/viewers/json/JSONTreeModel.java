package com.xk72.charles.gui.transaction.viewers.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import com.xk72.json.JsonMethodParser;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tree model over parsed JSON. Child nodes are built on request by createNode, and edits are
 * reported to listeners through the fire methods.
 */
public class JSONTreeModel extends com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel {
   static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel");
   private static JSONNode[] nodeCache = new JSONNode[0];

   /**
    * Returns the name unchanged if it is not taken, otherwise a variant with a numeric suffix that is not among the names.
    */
   public static String uniqueName(String name, Iterator<String> names) {
      Set<String> allNames = new HashSet<String>();

      while(names.hasNext()) {
         allNames.add(names.next());
      }

      if (name == null || allNames.contains(name)) {
         String baseName;
         int suffix = 0;
         if (name == null) {
            baseName = "new_prop_";
         } else {
            int paramStart;
            // 95 is the character code of '_'. The suffix is whatever follows the last underscore.
            if ((paramStart = name.lastIndexOf(95)) < 0) {
               baseName = name + "_";
            } else {
               try {
                  // A suffix that does not parse leaves suffix at 0. So does "-1", because -1 + 1
                  // is 0. Either way the whole name becomes the base.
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

         // Counts up from the starting suffix until a name not in the set is found.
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
      // a JSONRootNode.
      this.rootNode = this.createNode((JSONNode)null, -1, (String)null, rootObject);
   }

   public final void setRootObject(Object rootObject) {
      this.rootNode = this.createNode((JSONNode)null, -1, (String)null, rootObject);
      this.fireTreeStructureChanged(this.rootNode, new Object[]{this.rootNode}, (int[])null, (JSONNode[])null);
   }

   @Override
   protected String getNodeName(Object node) {
      return ((JSONNode)node).getNodeName();
   }

   @Override
   protected Object getNodeValue(Object element) {
      return ((JSONNode)element).getNodeValue();
   }

   @Override
   protected Object getChildNode(Object internalNode, int childIndex) {
      return ((JSONNode)internalNode).getChildAt(childIndex);
   }

   @Override
   public boolean isLeaf(Object node) {
      return !(node instanceof JSONObjectNode) && !(node instanceof JSONArrayNode) && !(node instanceof JSONRootNode);
   }

   protected final JSONNode createNode(JSONNode parent, int index, String key, Object value) {
      // Objects and arrays get container nodes at any depth. A scalar with no parent is the root.
      // JSONObject.NULL gets a null node, and any other value gets a value node.
      return (JSONNode)(value instanceof JSONObject ? new JSONObjectNode(this, key, (JsonMethodParser)value, parent, index) : (value instanceof JSONArray ? new JSONArrayNode(this, key, (JSONArray)value, parent, index) : (parent == null ? new JSONRootNode(this, value) : (value == JSONObject.NULL ? new JSONNullNode(this, key, value, parent, index) : new JSONValueNode(this, key, super.getNodeName(value), value, parent, index)))));
   }

   @Override
   protected int getChildNodeCount(Object internalNode) {
      return ((JSONNode)internalNode).getChildCount();
   }

   /**
    * Calls fireTreeNodesUpdated, always passing true; the flag argument has no effect.
    */
   static void access$400(JSONTreeModel model, Object source, Object[] path, int[] childIndices, Object[] children, boolean flag) {
      model.fireTreeNodesUpdated(source, path, childIndices, children, true);
   }
}
