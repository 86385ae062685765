/*
 * Builds the context menu for one path node: path actions with focus and clear, then the
 * location-selecting tools, then the location-using tools, each group after a separator. The path
 * is also kept in its own field so toLocation can hand the path's location to those tools.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.model.Path;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

/**
 * Context menu for a path node, with actions grouped between separators.
 */
public class PathPopupMenu extends AbstractModelNodePopupMenu {

    private final Path path;

    public PathPopupMenu(Path path, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(path, list, manager, findDialog);
        this.path = path;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        addPathActions(path);
        addFocusAndClear();

        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    @Override
    protected Location toLocation() {
        return path.toLocation();
    }
}
