/*
 * Forms a tree of model nodes in which each node owns an ordered child list and has a single
 * parent back-link. Adding, removing or changing a node notifies its own listeners, and the event
 * then travels up the parent chain so every ancestor's descendant listeners see it. Tree mutation
 * and aggregate queries synchronize on the node itself, while listener lists are reassigned under
 * a separate lock object and read without locking when events fire. The base aggregates sum or
 * scan children recursively, so a childless node yields zero or null, except getCount, which
 * counts the node itself. Serialization stores children; parent links and the lock are rebuilt on
 * read.
 */
package com.xk72.charles.model;

import com.xk72.lib.DefaultEventMulticaster;
import com.xk72.lib.EventDispatcher;
import com.xk72.lib.EventMulticaster;
import com.xk72.net.Location;
import com.xk72.util.ListUtils;
import com.xk72.util.CollectionUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModelNode implements Serializable {

    private static final long serialVersionUID = -4687613433043344656L;

    /**
     * Null until the first addChild, so every reader treats null as empty.
     */
    protected List<ModelNode> children;

    /**
     * Transient back-link that readObject restores; volatile so the fire methods can copy it into
     * a local without holding the monitor.
     */
    protected transient volatile ModelNode parent;

    /**
     * Guards only listener-list updates, separately from the node monitor; transient, so both the
     * constructor and readObject must create it.
     */
    private transient Object lock;

    /**
     * Reassigned as a whole under lock by the add and remove methods; null means no listeners.
     */
    private transient volatile List<ModelListener> modelListeners;

    private transient volatile List<ModelDescendantListener> descendantListeners;

    private static EventMulticaster eventDispatcher;

    /**
     * Created lazily by putProperty; transient, so properties are not serialized with the node.
     */
    private transient Map<String, Object> properties;

    private static EventDispatcher childAddedDispatcher;

    private static EventDispatcher childRemovedDispatcher;

    private static EventDispatcher changedDispatcher;

    private static EventDispatcher descendantAddedDispatcher;

    private static EventDispatcher descendantRemovedDispatcher;

    private static EventDispatcher descendantChangedDispatcher;

    static {
        // One multicaster and one dispatcher per event kind, shared by every node; each dispatcher
        // maps the generic fire call to one listener method.
        eventDispatcher = new DefaultEventMulticaster();
        childAddedDispatcher = new ModelChildAddedDispatcher();
        childRemovedDispatcher = new ModelChildRemovedDispatcher();
        changedDispatcher = new ModelChangedDispatcher();
        descendantAddedDispatcher = new DescendantAddedDispatcher();
        descendantRemovedDispatcher = new DescendantRemovedDispatcher();
        descendantChangedDispatcher = new DescendantChangedDispatcher();
    }

    public ModelNode() {
        this.lock = new Object();
    }

    /**
     * Holds the node monitor so addChild and removeChild cannot change the children list while it
     * is being written.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        synchronized (this) {
            out.defaultWriteObject();
        }
    }

    /**
     * Rebuilds what default serialization skips: each child's parent link and the lock. Without
     * the parent loop, events from restored children would not reach their ancestors.
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        if (children != null) {
            for (final ModelNode child : children) {
                child.parent = this;
            }
        }
        lock = new Object();
    }

    /**
     * Replaces the children list and property map with shallow copies, so later adds or removes no
     * longer reach the lists it shared, and drops all listeners; the child nodes themselves remain
     * the same objects.
     */
    protected void deepClone() {
        if (children != null) {
            children = new ArrayList<ModelNode>(children);
        }
        if (properties != null) {
            properties = new HashMap<String, Object>(properties);
        }
        modelListeners = null;
        descendantListeners = null;
    }

    /**
     * A child already in the list (by equals) is ignored with no event. A child that already has
     * another parent makes setParent throw IllegalStateException. The event fires while this
     * node's monitor is held.
     */
    public synchronized void addChild(final ModelNode obj) {
        if (children == null) {
            children = new ArrayList<ModelNode>(1);
        }
        if (!children.contains(obj)) {
            children.add(obj);
            obj.setParent(this);
            fireModelListenerModelChildAdded(new ModelEvent(this, obj));
        }
    }

    /**
     * Attaching works only on a detached node, while null always detaches, so moving a node
     * requires removeChild first.
     */
    protected synchronized void setParent(final ModelNode obj) {
        if (obj != null && parent != null) {
            throw new IllegalStateException("ModelNode may only have one parent");
        }
        this.parent = obj;
    }

    /**
     * Returns false when the child is absent or no list was ever created; on success, the child's
     * parent is cleared before the event fires.
     */
    public synchronized boolean removeChild(final ModelNode obj) {
        if (children != null) {
            final boolean result = children.remove(obj);
            if (result) {
                obj.setParent(null);
                fireModelListenerModelChildRemoved(new ModelEvent(this, obj));
            }
            return result;
        }
        return false;
    }

    /**
     * Removes children one at a time, depth-first: each child is emptied recursively before it is
     * detached, so removal events fire from the bottom up. The monitor is held only while picking
     * the first child, not during recursion or event firing.
     */
    public void clear() {
        while (true) {
            ModelNode child = null;
            synchronized (this) {
                if (children != null && !children.isEmpty()) {
                    child = children.get(0);
                }
            }
            if (child == null) {
                break;
            }
            child.clear();
            removeChild(child);
        }
    }

    /**
     * Empties the subtree, then detaches from the parent, which fires the removal event there. The
     * parent is read into a local first because removeChild nulls the field during the call.
     */
    public void remove() {
        clear();
        final ModelNode parentcopy = parent;
        if (parentcopy != null) {
            parentcopy.removeChild(this);
        }
        setParent(null);
    }

    public synchronized int size() {
        return (children != null) ? children.size() : 0;
    }

    public synchronized boolean isEmpty() {
        return (children != null) ? children.isEmpty() : true;
    }

    @Override
    public abstract String toString();

    /**
     * Returns a read-only view backed by the live list, so callers cannot change the tree through
     * it.
     */
    public synchronized List<ModelNode> getChildren() {
        return (children != null) ? Collections.unmodifiableList(children) : Collections.emptyList();
    }

    public ModelNode getParent() {
        return parent;
    }

    /**
     * Uses a singleton list for the first listener; otherwise it uses whatever list ListUtils.add
     * returns.
     */
    private static <T> List<T> addElement(final List<T> vector, final T element) {
        return (vector == null) ? Collections.singletonList(element) : ListUtils.add(vector, element);
    }

    /**
     * Returns the list unchanged when the element is absent and null when the last element is
     * removed, so an empty set stays null. For example, [a] minus a gives null, and [a,b] minus c
     * gives [a,b].
     */
    private static <T> List<T> removeElement(final List<T> vector, final T element) {
        if (vector == null) {
            return null;
        }
        final int index = vector.indexOf(element);
        return (index < 0) ? vector : ((vector.size() == 1) ? null : ListUtils.remove(vector, element));
    }

    /**
     * Synchronizes on lock rather than the node, so registering a listener never waits for tree
     * mutation or aggregate queries.
     */
    public void addModelListener(final ModelListener l) {
        synchronized (lock) {
            modelListeners = addElement(modelListeners, l);
        }
    }

    public void removeModelListener(final ModelListener l) {
        synchronized (lock) {
            modelListeners = removeElement(modelListeners, l);
        }
    }

    public void addModelDescendantListener(final ModelDescendantListener l) {
        synchronized (lock) {
            descendantListeners = addElement(descendantListeners, l);
        }
    }

    public void removeModelDescendantListener(final ModelDescendantListener l) {
        synchronized (lock) {
            descendantListeners = removeElement(descendantListeners, l);
        }
    }

    /**
     * Notifies this node's own listeners, then passes the same event object to the parent, which
     * fires descendant events at each ancestor up to the root.
     */
    protected void fireModelListenerModelChildAdded(final ModelEvent event) {
        eventDispatcher.fire(event, ModelNode.childAddedDispatcher, modelListeners);
        final ModelNode parentcopy = parent;
        if (parentcopy != null) {
            parentcopy.fireDescendantAdded(event);
        }
    }

    protected void fireModelListenerModelChildRemoved(final ModelEvent event) {
        eventDispatcher.fire(event, ModelNode.childRemovedDispatcher, modelListeners);
        final ModelNode parentcopy = parent;
        if (parentcopy != null) {
            parentcopy.fireDescendantRemoved(event);
        }
    }

    protected void fireModelListenerModelChanged(final ModelEvent event) {
        eventDispatcher.fire(event, ModelNode.changedDispatcher, modelListeners);
        final ModelNode parentcopy = parent;
        if (parentcopy != null) {
            parentcopy.fireDescendantChanged(event);
        }
    }

    /**
     * Walks iteratively from this node to the root, firing at every node's descendant listeners,
     * and reads each parent link only once.
     */
    private void fireDescendantAdded(final ModelEvent event) {
        ModelNode node = this;
        while (true) {
            eventDispatcher.fire(event, ModelNode.descendantAddedDispatcher, node.descendantListeners);
            final ModelNode parentcopy = node.parent;
            if (parentcopy == null) {
                break;
            }
            node = parentcopy;
        }
    }

    private void fireDescendantRemoved(final ModelEvent event) {
        ModelNode node = this;
        while (true) {
            eventDispatcher.fire(event, ModelNode.descendantRemovedDispatcher, node.descendantListeners);
            final ModelNode parentcopy = node.parent;
            if (parentcopy == null) {
                break;
            }
            node = parentcopy;
        }
    }

    private void fireDescendantChanged(final ModelEvent event) {
        ModelNode node = this;
        while (true) {
            eventDispatcher.fire(event, ModelNode.descendantChangedDispatcher, node.descendantListeners);
            final ModelNode parentcopy = node.parent;
            if (parentcopy == null) {
                break;
            }
            node = parentcopy;
        }
    }

    /**
     * Stores the value without firing a change event.
     */
    public void putProperty(final String key, final Object value) {
        putProperty(key, value, false);
    }

    /**
     * When the old and new values are equal by CollectionUtil.equal, the method returns early,
     * leaving the map untouched and firing no event even if fireChangeEvent is true.
     */
    public void putProperty(final String key, final Object value, final boolean fireChangeEvent) {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        final Object oldValue = properties.get(key);
        if (CollectionUtil.equal(oldValue, value)) {
            return;
        }
        properties.put(key, value);
        if (fireChangeEvent) {
            fireModelListenerModelChanged(new ModelEvent(this));
        }
    }

    public Object getProperty(final String key) {

        return (properties != null) ? properties.get(key) : null;
    }

    /**
     * Fires no change event.
     */
    public void removeProperty(final String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /**
     * Returns a read-only view of the live map, or an empty map before any property is set.
     */
    public Map<String, Object> getProperties() {
        return (properties != null) ? Collections.unmodifiableMap(properties) : Collections.emptyMap();
    }

    public abstract Location toLocation();

    /**
     * Takes the minimum over the children's own values and skips nulls, so a node with no dated
     * children returns null; children dated 10:00, null and 09:30 yield 09:30.
     */
    public synchronized Date getEarliestStartTime() {
        Date ret = null;
        for (final ModelNode child : getChildren()) {
            final Date date = child.getEarliestStartTime();
            if (date != null) {
                if (ret == null || date.before(ret)) {
                    ret = date;
                }
            }
        }
        return ret;
    }

    /**
     * Takes the maximum over the children, skipping nulls; children dated 10:00, null and 09:30
     * yield 10:00.
     */
    public synchronized Date getLatestTime() {
        Date ret = null;
        for (final ModelNode child : getChildren()) {
            final Date date = child.getLatestTime();
            if (date != null) {
                if (ret == null || date.after(ret)) {
                    ret = date;
                }
            }
        }
        return ret;
    }

    /**
     * Sorts the list in place by earliest start time with undated children first; with recurse,
     * each child sorts its own children too. The reordering fires no event.
     */
    public synchronized void sortChildren(final boolean recurse) {
        if (children != null) {
            Collections.sort(children, new EarliestStartTimeComparator());
            if (recurse) {
                for (final ModelNode child : getChildren()) {
                    child.sortChildren(recurse);
                }
            }
        }
    }

    /**
     * Sums recursively through every descendant; a childless node contributes 0 at this level.
     */
    public synchronized long getTotalRequestSize() {
        long ret = 0L;
        for (final ModelNode node : getChildren()) {
            ret += node.getTotalRequestSize();
        }
        return ret;
    }

    public synchronized long getTotalResponseSize() {
        long ret = 0L;
        for (final ModelNode node : getChildren()) {
            ret += node.getTotalResponseSize();
        }
        return ret;
    }

    public synchronized long getTotalSize() {
        long ret = 0L;
        for (final ModelNode child : getChildren()) {
            ret += child.getTotalSize();
        }
        return ret;
    }

    public synchronized long getHandshakeSize() {
        long ret = 0L;
        for (final ModelNode child : getChildren()) {
            ret += child.getHandshakeSize();
        }
        return ret;
    }

    /**
     * Adds the child durations together rather than measuring a wall-clock span, so overlapping
     * children are counted in full.
     */
    public synchronized long getDuration() {
        long ret = 0L;
        for (final ModelNode child : getChildren()) {
            ret += child.getDuration();
        }
        return ret;
    }

    /**
     * Counts this node plus every descendant, so a leaf gives 1 and a node with two leaf children
     * gives 3.
     */
    public synchronized long getCount() {
        long ret = 1L;
        for (final ModelNode child : getChildren()) {
            ret += child.getCount();
        }
        return ret;
    }
}
