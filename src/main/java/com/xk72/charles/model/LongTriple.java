/*
 * Immutable holder of three long values whose natural ordering compares only the first value, so
 * triples with equal first values compare as equal.
 */
package com.xk72.charles.model;

public final class LongTriple implements Comparable {
  public final long first;
  public final long second;
  public final long third;

  public LongTriple(long first, long second, long third) {
    super();
    this.first = first;
    this.second = second;
    this.third = third;
  }

  private int compareFirst(LongTriple other) {
    return Long.compare(this.first, other.first);
  }

  public final int compareTo(Object other) {
    return this.compareFirst(((LongTriple)other));
  }
}
