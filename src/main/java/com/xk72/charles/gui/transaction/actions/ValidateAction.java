/*
 * Menu action that runs the validator over one or more model nodes by passing them to a new
 * ValidatorSessionAction and calling perform. A null array makes it do nothing, and the
 * single-node constructor wraps its node in a one-element array.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidatorSessionAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ValidateAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ValidateAction(ModelNode[] nodes) {
        super("Validate");

        this.nodes = nodes;
    }

    public ValidateAction(ModelNode node) {
        this(new ModelNode[]{node});
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (nodes != null) {
            ValidatorSessionAction action = new ValidatorSessionAction(nodes);
            action.perform();
        }
    }
}
