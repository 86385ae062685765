/*
 * A singly linked node for FairTicketLock's wait queue and its free list.
 */
package com.xk72.throttle.strategy;

final class LinkNode {
	public LinkNode next;
}
