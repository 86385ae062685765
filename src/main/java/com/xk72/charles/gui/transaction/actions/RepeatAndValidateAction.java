package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidatorSessionAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAndValidateAction extends AbstractAction {

    private final ModelNode[] nodes;

    public RepeatAndValidateAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public RepeatAndValidateAction(ModelNode[] nodes) {
        super("Repeat & Validate");
        this.nodes = nodes;
    }

    public void actionPerformed(ActionEvent e) {
        if (nodes != null) {
            // Repeats through the validator session action, with response capture switched on
            // before it runs, so each request is sent again and its fresh response validated.
            final ValidatorSessionAction action = new ValidatorSessionAction(nodes);
            action.enableResponseCapture(true);
            action.perform();
        }
    }

}
