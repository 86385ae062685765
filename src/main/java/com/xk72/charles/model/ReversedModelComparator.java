/*
 * Reverses another ModelNode comparator by swapping its arguments: compare(a, b) returns
 * delegate.compare(b, a), so an ascending size order becomes descending.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class ReversedModelComparator implements Comparator {
  private Comparator<ModelNode> delegate;

  public ReversedModelComparator(Comparator<ModelNode> delegate) {
    super();
    this.delegate = delegate;
  }

  private int compareReversed(ModelNode first, ModelNode second) {
    return this.delegate.compare(second, first);
  }

  public final int compare(Object first, Object second) {
    return this.delegate.compare(((ModelNode)second), ((ModelNode)first));
  }
}
