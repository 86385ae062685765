/*
 * Walks model trees depth-first in pre-order. Each node goes to visitNode before its children, and
 * each node's lock is held while its children are walked.
 */
package com.xk72.charles.model;

public abstract class ModelNodeVisitor {
  protected final void visitAll(ModelNode[] nodes) {
    ModelNode[] array = nodes;
    int length = nodes.length;
    int i;
    for(i = 0; i < length; ++i) {
      this.visitRecursively(array[i]);
    }
  }

  protected final void visitRecursively(ModelNode node) {
    this.visitNode(node);
    synchronized(node) {
      for(ModelNode child : node.getChildren()) {
        this.visitRecursively(child);
      }
    }
  }

  protected abstract void visitNode(ModelNode node);
}
