/*
 * Base for panels that show one selected value at a time and remember the one shown before. show
 * clears the current value and then either displays the new one at once or, when unregistered and
 * more than UPDATE_DELAY_MS has passed since lastUpdateTime, parks it in static fields and shows a
 * splash window whose DeferredViewTask later replays show. The static pending fields are shared by
 * every holder, so only the latest value and holder survive while a splash is up. Subclasses
 * supply accepts, display and populateMenu.
 */
package com.xk72.charles.gui.transaction.frames;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.Registration;
import com.xk72.charles.gui.SplashWindow;
import com.xk72.charles.gui.lib.ActionProvider;
import com.xk72.charles.gui.lib.FrameHandle;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

public abstract class DeferredViewHolder implements FrameHandle {

    /**
     * Milliseconds compared in show against the time elapsed since lastUpdateTime.
     */
    private static final long UPDATE_DELAY_MS = 240320L;

    static Object pendingValue;
    /**
     * Shared by all holders: a non-null pendingValue means a splash task is already scheduled.
     * lastUpdateTime starts at class load and is reset by DeferredViewTask.run.
     */
    static DeferredViewHolder pendingHolder;
    static long lastUpdateTime = System.currentTimeMillis();

    protected NodeSelector session;

    private Object currentValue;
    /**
     * Set when show replaces a non-null value, and cleared by clear.
     */
    private Object previousValue;

    public abstract Component getComponent();

    public DeferredViewHolder(NodeSelector selector) {
        this.session = selector;
    }

    public abstract boolean accepts(Object o);

    /**
     * Goes back through show, so the delay check applies to a redisplay as well.
     */
    public final void reapplyCurrent() {
        if (currentValue != null) {
            show(currentValue);
        }
    }
    public final void show(final Object value) {

        // if something is currently being viewed, clear it, and we notionally have no current object,
        // though the previous is still available.
        if (currentValue != null) {
            previousValue = currentValue;

            // During a deferred show, getCurrent returns null until the task replays the value.
            setCurrent(null);
        }

        // when unregistered and the delay has passed, show the splash window before displaying the value
        if (!Registration.isRegistered() && System.currentTimeMillis() - lastUpdateTime > UPDATE_DELAY_MS) {
            // Only the first deferred call opens a splash. If holder A defers value x and holder B
            // then defers y, the task shows only y, in B.
            if (pendingValue == null) {
                pendingValue = value;
                pendingHolder = this;

                DeferredViewTask task = new DeferredViewTask(this);

                Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                SplashWindow.showSplash(window, task);

            } else {
                pendingValue = value;
                pendingHolder = this;
            }
        } else {
            // otherwise display the value immediately
            setCurrent(value);

            // setCurrent ran just before this, so subclasses see the new value through getCurrent
            // while displaying it.
            display(value);
        }
    }

    protected void setCurrent(Object value) {
        currentValue = value;
    }

    public final Object getCurrent() {
        return currentValue;
    }

    private Object getPrevious() {
        return previousValue;
    }
    
    protected abstract void display(Object value);

    /**
     * Afterwards both the current and the previous value are null.
     */
    public void clear() {
        if (currentValue != null) {
            setCurrent(null);
        }
        previousValue = null;
    }

    /**
     * Ready by default; subclasses override this to refuse or to prepare first.
     */
    public boolean isReady() {
        return true;
    }

    private static void reportError(final String message) {
        CharlesContext ca = CharlesContext.getInstance();
        ca.error(message);
    }

    @Override
    public void switchActions(ActionProvider actionProvider) {
        // The cast assumes the provider's view menu is a ViewMenu.
        ViewMenu viewMenu = (ViewMenu)actionProvider.getMenu("view");
        populateMenu(viewMenu);
    }

    protected abstract void populateMenu(ViewMenu viewMenu);
}
