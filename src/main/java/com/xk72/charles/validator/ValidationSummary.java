package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeVisitor;

/**
 * Counts over the ValidatorTransactions at and under the given nodes: how many there are, how
 * many are complete, valid, invalid or failed, and their warnings and errors.
 */
public class ValidationSummary extends ModelNodeVisitor {
    private int total;
    private int completedCount;
    private int validCount;
    private int invalidCount;
    private int failedCount;
    private int warningCount;
    private int errorCount;

    public void addNodes(ModelNode[] nodes) {
        visitAll(nodes);
    }

    @Override
    protected void visitNode(ModelNode node) {
        if (!(node instanceof ValidatorTransaction)) {
            return;
        }
        ValidatorTransaction transaction = (ValidatorTransaction) node;
        total++;
        if (!transaction.isComplete()) {
            return;
        }
        completedCount++;
        if (transaction.isFailed()) {
            failedCount++;
        } else if (transaction.isValid()) {
            validCount++;
        } else {
            invalidCount++;
        }
        warningCount += transaction.getWarningCount();
        errorCount += transaction.getErrorCount();
    }

    public int getTotal() {
        return total;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getValidCount() {
        return validCount;
    }

    public int getInvalidCount() {
        return invalidCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
