/*
 * Base class for nodes of the JSON tree model. Each node is paired with its parent, its position
 * among the parent's children and a display key. Children are built lazily by the subclass's
 * getChild and cached in an array that loadChild grows as the child count rises. Editing methods
 * change the underlying JSON object or array first, then bring the cache and child indices into
 * line, and then fire tree events on the model with the parent's path.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class JsonNode {

    /**
     * Read once when the class loads. The size checks in removeChildAt and insertChildSlot run
     * only when assertions are enabled for JSONTreeModel.
     */
    private static boolean assertionsDisabled = !JSONTreeModel.class.desiredAssertionStatus();
    private JSONTreeModel model;
    private String key;
    private final JsonNode parent;
    /**
     * Position within the parent's children. removeChildAt, insertChildSlot and swapChildren keep
     * it current as siblings move.
     */
    private int index;
    /**
     * Lazily filled cache of child nodes. It stays null until the first loadChild. A null slot
     * means that child has not been built yet or was cleared.
     */
    private JsonNode[] children;

    public JsonNode(JSONTreeModel model, String key, JsonNode parent, int index) {
        this.model = model;
        children = null;
        this.key = key;
        this.parent = parent;
        this.index = index;
    }

    /**
     * Returns the root first and this node last, so a node two levels below the root gives a
     * three-element array.
     */
    public final JsonNode[] getPath() {
        List p = new ArrayList();
        collectPath(p);
        return (JsonNode[]) p.toArray(new JsonNode[p.size()]);
    }

    private void collectPath(List<JsonNode> p) {
        if (parent != null) {
            // Recursing before adding puts every ancestor ahead of this node.
            parent.collectPath(p);
        }
        p.add(this);
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final JsonNode getParent() {
        return parent;
    }

    public final int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public abstract String getLabel();

    public abstract Object getValue();

    public abstract String getValueText();

    public abstract JsonNode getChild(int childIndex);

    /**
     * Returns the cached child, or builds it with getChild and stores it. Out-of-range indices
     * give null instead of an error, and so does any index when there are no children.
     */
    public final JsonNode loadChild(int childIndex) {
        JsonNode child;
        int count = getChildCount();
        if (childIndex < 0 || childIndex >= count) {
            return null;
        } else {
            if (children == null) {
                children = new JsonNode[count];
            } else if (children.length <= childIndex) {
                JsonNode[] newChildren;
                System.arraycopy(children, 0, newChildren = new JsonNode[count], 0, children.length);
                children = newChildren;
            }

            if ((child = children[childIndex]) == null) {
                child = getChild(childIndex);
                children[childIndex] = child;
            }
            return child;
        }
    }

    /**
     * Drops a cached child so the next loadChild rebuilds it from the data. Out-of-range indices
     * are ignored.
     */
    public final void clearChild(int index) {
        if (children != null && index >= 0 && index < children.length) {
            children[index] = null;
        }
    }

    /**
     * Must run after the entry has been removed from the underlying JSON, because the new array is
     * sized from getChildCount, which is then one smaller. Removing index 1 from cached [a, b, c]
     * gives [a, c] and changes c's index from 2 to 1.
     */
    private void removeChildAt(int index) {
        if (children != null && index >= 0 && index < children.length) {
            JsonNode[] newChildren = new JsonNode[getChildCount()];
            int x;
            if (!assertionsDisabled && newChildren.length < children.length - 1) {
                throw new AssertionError();
            }
            System.arraycopy(children, 0, newChildren, 0, index);
            System.arraycopy(children, index + 1, newChildren, index, children.length - (index + 1));
            for (x = index + 1; x < children.length; x++) {
                JsonNode child;
                if ((child = children[x]) != null) {
                    child.setIndex(x - 1);
                }
            }
            children = newChildren;
        }
    }

    /**
     * Mirrors removeChildAt for insertion and runs after the value has been added to the
     * underlying JSON, so getChildCount is one larger. Inserting at 1 into [a, b] gives [a, null,
     * b], b moves to index 2, and the next loadChild fills the empty slot. An index at or past the
     * cached length changes nothing and leaves loadChild to grow the array.
     */
    protected final void insertChildSlot(int index) {
        if (children != null && index >= 0 && index < children.length) {
            JsonNode[] newChildren = new JsonNode[getChildCount()];
            int x;
            if (!assertionsDisabled && newChildren.length <= children.length) {
                throw new AssertionError();
            }
            System.arraycopy(children, 0, newChildren, 0, index);
            System.arraycopy(children, index, newChildren, index + 1, children.length - index);

            for (x = index; x < children.length; x++) {
                JsonNode child;
                if ((child = children[x]) != null) {
                    child.setIndex(x + 1);
                }
            }
            children = newChildren;
        }
    }

    public abstract int getChildCount();

    /**
     * Hands the value to the parent at this node's own index, using the array's insert or the
     * object's insertProperty with a null name. A node whose parent is null or of another type
     * throws UnsupportedOperationException.
     */
    public final void setValue(Object value) {
        if (parent instanceof JsonArrayNode) {
            ((JsonArrayNode) parent).insert(index, value);
        } else if (parent instanceof JsonObjectNode) {
            ((JsonObjectNode) parent).insertProperty(null, index, value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Same as setValue one position further on, so the new value lands directly after this node.
     */
    public final void insertAfter(Object value) {
        if (parent instanceof JsonArrayNode) {
            ((JsonArrayNode) parent).insert(index + 1, value);
        } else if (parent instanceof JsonObjectNode) {
            ((JsonObjectNode) parent).insertProperty(null, index + 1, value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public final void remove() {
        int index1 = index;
        // The value leaves the parent's JSON first, by key for an object and by position for an
        // array. This order lets removeChildAt see the reduced child count.
        if (parent instanceof JsonObjectNode) {
            com.xk72.json.JsonMethodParser jsonObject = ((JsonObjectNode) parent).getObject();
            jsonObject.remove(key);
        } else if (parent instanceof JsonArrayNode) {
            try {
                ((JsonArrayNode) parent).getArray().remove(index1);
            } catch (JSONException x) {
                // Array removal errors are rethrown unchecked, so callers need no JSONException
                // handling.
                throw new RuntimeException(x);
            }
        } else {
            throw new UnsupportedOperationException();
        }

        parent.removeChildAt(index1);
        model.fireTreeNodesRemoved(parent, parent.getPath(), new int[]{index1}, new JsonNode[]{this});
        // Array parents also get reindexFrom with the removed position, after the removal event
        // has been fired.
        if (parent instanceof JsonArrayNode) {
            ((JsonArrayNode) parent).reindexFrom(index);
        }
    }

    /**
     * Swaps with the previous sibling. moveDown below swaps with the next one instead, and both go
     * through the parent.
     */
    public final void moveUp() {
        int index1 = index;
        parent.swapChildren(index1, index1 - 1);
    }

    public final void moveDown() {
        int index1 = index;
        parent.swapChildren(index1, index1 + 1);
    }

    private void swapChildren(int index1, int index2) {
        if (children != null) {
            JsonNode t;
            // If only one of the two positions lies inside the cache, that cached slot is cleared
            // instead. The next loadChild then rebuilds it from the swapped data.
            if (index2 < children.length) {
                if (index1 < children.length) {
                    t = children[index1];
                    children[index1] = children[index2];
                    children[index2] = t;
                    JsonNode n;
                    if (children[index1] != null) {
                        (n = children[index1]).setIndex(index1);
                        // Array children carry their position in the key, so the keys are
                        // rewritten after a swap: the node moved to 2 gets "[2]".
                        if (this instanceof JsonArrayNode) {
                            (n = children[index1]).setKey(new StringBuilder().append("[").append(index1).append("]").toString());
                        }
                    }

                    if (children[index2] != null) {
                        (n = children[index2]).setIndex(index2);
                        if (this instanceof JsonArrayNode) {
                            (n = children[index2]).setKey(new StringBuilder().append("[").append(index2).append("]").toString());
                        }
                    }
                } else {
                    children[index2] = null;
                }
            } else if (index1 < children.length) {
                children[index1] = null;
            }
        }

        // Object children are swapped with the object's own swap and array children with
        // JSONUtils.swap. JSON errors are rethrown unchecked, and any other node type throws
        // UnsupportedOperationException.
        if (this instanceof JsonObjectNode) {
            ((JsonObjectNode) this).getObject().swap(index1, index2);
        } else if (this instanceof JsonArrayNode) {
            try {
                com.xk72.json.JSONUtils.swap(((JsonArrayNode) this).getArray(), index1, index2);
            } catch (JSONException x) {
                throw new RuntimeException(x);
            }
        } else {
            throw new UnsupportedOperationException();
        }

        // The events report the node now at index2 as removed from index1 and inserted at index2,
        // then mark the node now at index1 as changed. For moveDown at index 1, this shows the
        // moved node leaving 1 and arriving at 2, and refreshes the sibling that took position 1.
        JsonNode insertNode;
        insertNode = loadChild(index2);
        JsonNode[] path = getPath();
        model.fireTreeNodesRemoved(this, path, new int[]{index1}, new JsonNode[]{insertNode});
        model.fireTreeNodesInserted(this, path, new int[]{index2}, new JsonNode[]{insertNode});
        model.fireTreeNodesChanged(this, path, new int[]{index1}, new JsonNode[]{loadChild(index1)});
    }

    @Override
    public String toString() {
        return key;
    }
}
