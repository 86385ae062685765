/*
 * Menu action labelled "Show in Structure" for one or several model nodes; it returns "Structure"
 * from actionCommand for AbstractSwitchNavigatorAction to use.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

public class SwitchStructureNavigatorAction extends AbstractSwitchNavigatorAction {

    private static String navigatorLabel = "Structure";

    public SwitchStructureNavigatorAction(ModelNode node, Navigator<?> source) {
        super("Show in Structure", node, source);
    }

    public SwitchStructureNavigatorAction(ModelNode[] nodes, Navigator<?> source) {
        super("Show in Structure", nodes, source);
    }

    @Override
    protected String actionCommand() {
        return navigatorLabel;
    }

}
