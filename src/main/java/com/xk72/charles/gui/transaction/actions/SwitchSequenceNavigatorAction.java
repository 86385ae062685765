/*
 * Menu action labelled "Show in Sequence" for one or several model nodes; it returns "Sequence"
 * from actionCommand for AbstractSwitchNavigatorAction to use.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

public class SwitchSequenceNavigatorAction extends AbstractSwitchNavigatorAction {

    private static String navigatorLabel = "Sequence";

    public SwitchSequenceNavigatorAction(ModelNode node, Navigator<?> source) {
        super("Show in Sequence", node, source);
    }

    public SwitchSequenceNavigatorAction(ModelNode[] nodes, Navigator<?> source) {
        super("Show in Sequence", nodes, source);
    }

    @Override
    protected String actionCommand() {
        return navigatorLabel;
    }

}
