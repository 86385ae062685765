package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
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
        add(new CopyURLAction(path));
        add(new CopyURLsAction(path));
        add(new SaveTransactionsAction(path));
        add(new ExportAction(nodes));
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, path));
        }

        addSeparator();
        add(new RepeatAction(path));
        add(new AdvancedRepeatAction(path));
        add(new PathComposeAction(path));
        add(new ValidateAction(path));
        add(new PublishAction(path));

        addSeparator();
        // A second separator is added only when the reorder section added something.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();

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
