package com.xk72.charles.gui.lib.tree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * A tree that highlights nodes that were just inserted or changed in its model. The highlight
 * fades out over a few seconds; cell renderers read it with {@link #getHighlightLevel(Object)}.
 */
public class HighlightTree extends JTree {

    /**
     * Milliseconds that a highlight lasts. A node changed 1500 ms ago has level 0.5.
     */
    private static final long HIGHLIGHT_DURATION = 3000;
    /**
     * Timer period in ms, so a fading highlight is repainted about 30 times (3000 / 100).
     */
    private static final int FADE_INTERVAL = 100;

    /**
     * When each highlighted node last changed. Entries are removed once their highlight has faded.
     */
    private final Map<Object, Long> changes = new IdentityHashMap<Object, Long>();
    private final Timer fadeTimer;
    private final TreeModelListener changeListener = new ChangeListener();
    private boolean highlightingEnabled;

    public HighlightTree(TreeModel model, boolean highlight) {
        super(model);
        this.highlightingEnabled = highlight;
        this.fadeTimer = new Timer(FADE_INTERVAL, new FadeListener());

        // A null model is allowed. The property listener below attaches to models set later.
        if (model != null) {
            model.addTreeModelListener(changeListener);
        }
        // On a model swap the listener moves to the new model and every highlight is dropped,
        // since those entries belong to the old model's nodes.
        addPropertyChangeListener(TREE_MODEL_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getOldValue() != null) {
                    ((TreeModel) evt.getOldValue()).removeTreeModelListener(changeListener);
                }
                if (evt.getNewValue() != null) {
                    ((TreeModel) evt.getNewValue()).addTreeModelListener(changeListener);
                }
                clearHighlights();
            }
        });
    }

    public void setHighlightingEnabled(boolean highlightingEnabled) {
        this.highlightingEnabled = highlightingEnabled;
        if (!highlightingEnabled) {
            // Clearing on disable means re-enabling never shows highlights from earlier changes.
            // It also stops the timer.
            clearHighlights();
        }
    }

    /**
     * From 1 for a node that has just changed down to 0 once its highlight has faded; always 0
     * while highlighting is off.
     */
    public float getHighlightLevel(Object node) {
        if (!highlightingEnabled) {
            return 0.0F;
        }
        Long changed;
        // Every access to changes holds the map's lock, here and in both listeners.
        synchronized (changes) {
            changed = changes.get(node);
        }
        if (changed == null) {
            return 0.0F;
        }
        long elapsed = System.currentTimeMillis() - changed;
        if (elapsed >= HIGHLIGHT_DURATION) {
            return 0.0F;
        }
        // Linear fade. For example, 750 ms elapsed gives 1 - 750 / 3000 = 0.75.
        return 1.0F - (float) elapsed / HIGHLIGHT_DURATION;
    }

    private void highlight(Object[] nodes) {
        // While highlighting is off, changes are not recorded at all.
        if (!highlightingEnabled || nodes == null) {
            return;
        }
        // All nodes in one event share one timestamp and fade together. A node that changes again
        // starts from full again.
        long now = System.currentTimeMillis();
        synchronized (changes) {
            for (Object node : nodes) {
                // Keys compare by identity, so an equal but distinct node object gets its own
                // entry.
                changes.put(node, now);
            }
        }
        // The timer runs only while there are entries. FadeListener stops it once the map is
        // empty.
        if (!fadeTimer.isRunning()) {
            fadeTimer.start();
        }
    }

    private void clearHighlights() {
        synchronized (changes) {
            changes.clear();
        }
        fadeTimer.stop();
        // Repaints so that cleared highlights disappear at once rather than on the next tick.
        repaint();
    }

    /**
     * Records inserted and changed nodes, and forgets removed ones.
     */
    private final class ChangeListener implements TreeModelListener {

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            Object[] children = e.getChildren();
            // no children means the node at the end of the path itself changed
            if (children == null && e.getTreePath() != null) {
                children = new Object[]{e.getTreePath().getLastPathComponent()};
            }
            highlight(children);
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            highlight(e.getChildren());
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            Object[] children = e.getChildren();
            // Removed nodes are dropped so that the map stops holding them.
            if (children != null) {
                synchronized (changes) {
                    for (Object child : children) {
                        changes.remove(child);
                    }
                }
            }
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            // a reloaded subtree is not a change to highlight
        }
    }

    /**
     * Repaints while highlights are fading, and stops once none is left.
     */
    private final class FadeListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            long now = System.currentTimeMillis();
            boolean empty;
            synchronized (changes) {
                for (Iterator<Long> it = changes.values().iterator(); it.hasNext(); ) {
                    // Expired entries are removed here. Until then, getHighlightLevel already
                    // returns 0 for them.
                    if (now - it.next() >= HIGHLIGHT_DURATION) {
                        it.remove();
                    }
                }
                empty = changes.isEmpty();
            }
            // Also repaints on the tick that removes the last entry, so the fully faded state gets
            // drawn.
            repaint();
            if (empty) {
                // The next highlight() starts the timer again.
                fadeTimer.stop();
            }
        }
    }
}
