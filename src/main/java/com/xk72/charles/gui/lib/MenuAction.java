package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A menu action that runs the action the active frame plugs into it. With no action plugged in it
 * shows its own name and is disabled; otherwise it takes the plugged action's name and enabled
 * state and follows their changes.
 */
public class MenuAction extends AbstractAction implements PropertyChangeListener {

    private final String defaultName;
    private final String defaultDescription;
    /**
     * The plugged action or null; this item listens to its property changes while it is plugged
     * in.
     */
    private Action action;

    public MenuAction(String name, String description) {
        super(name);
        this.defaultName = name;
        this.defaultDescription = description;
        putValue(SHORT_DESCRIPTION, description);
        setEnabled(false);
    }

    public void setAction(Action action) {
        // Stops listening to the old action first, so its later changes no longer reach this item.
        if (this.action != null) {
            this.action.removePropertyChangeListener(this);
        }
        this.action = action;
        if (action != null) {
            action.addPropertyChangeListener(this);
            Object name = action.getValue(NAME);
            // A null name or description on the plugged action falls back to this item's own.
            putValue(NAME, name != null ? name : defaultName);
            Object description = action.getValue(SHORT_DESCRIPTION);
            putValue(SHORT_DESCRIPTION, description != null ? description : defaultDescription);
            setEnabled(action.isEnabled());
        } else {
            putValue(NAME, defaultName);
            putValue(SHORT_DESCRIPTION, defaultDescription);
            setEnabled(false);
        }
    }

    public Action getAction() {
        return action;
    }

    public void actionPerformed(ActionEvent e) {
        if (action != null) {
            action.actionPerformed(e);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        // Only enabled and name changes are followed; a later description change on the plugged
        // action is not copied.
        if ("enabled".equals(property)) {
            // The new value is read as a non-null Boolean.
            setEnabled(((Boolean) evt.getNewValue()).booleanValue());
        } else if (NAME.equals(property)) {
            putValue(NAME, evt.getNewValue() != null ? evt.getNewValue() : defaultName);
        }
    }
}
