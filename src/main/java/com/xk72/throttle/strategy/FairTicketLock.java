package com.xk72.throttle.strategy;

/**
 * FIFO lock that serves threads strictly in arrival order and recycles queue nodes through a
 * freelist.
 */
final class FairTicketLock {
	
	private LinkNode head;
	
	private LinkNode tail;
	
	private LinkNode freeHead;
	
	private LinkNode freeTail;

	/**
	 * Takes the freelist head, or allocates a node when the freelist is empty.
	 */
	private LinkNode pollFreeNode() {
		LinkNode node;
		if (this.freeHead != null) {
			node = this.freeHead;
			this.freeHead = node.next;
			// Taking the last node leaves both freelist ends null.
			if (this.freeTail == node)
				this.freeTail = node.next;

			node.next = null;
		} else
			node = new LinkNode();

		return node;
	}

	/**
	 * Appends the node at the freelist tail.
	 */
	private void returnNode(LinkNode node) {
		node.next = null;
		if (this.freeTail == null)
			freeHead = node;
		else
			this.freeTail.next = node;

		this.freeTail = node;
	}
	
	private LinkNode enqueueNewNode() {
		LinkNode node;
		if (this.freeHead != null) {
			node = this.freeHead;
			this.freeHead = node.next;
			if (this.freeTail == node)
				this.freeTail = node.next;

			node.next = null;
		} else
			node = new LinkNode();

		if (this.tail == null)
			this.head = node;
		else
			this.tail.next = node;

		this.tail = node;
		return node;
	}
	
	/**
	 * Unlinks the queue head and appends it to the freelist.
	 */
	private void moveHeadToTail() {
		final LinkNode node = this.head;
		this.head = node.next;
		if (this.tail == node)
			this.tail = node.next;

		node.next = null;
		if (this.freeTail == null)
			freeHead = node;
		else
			this.freeTail.next = node;

		this.freeTail = node;
	}

	/**
	 * Adds the blocker to the local tail and blocks until it
	 * is the first item in the queue
	 *
	 * @throws InterruptedException
	 */
	public synchronized final Object acquire() throws InterruptedException {
		// Create (or retrieve from freelist) memory to hold a link node
		LinkNode node = this.pollFreeNode();

		// Enqueue at tail
		if (this.tail == null)
			this.head = node;
		else
			this.tail.next = node;

		// Mark tail
		this.tail = node;

		// Each release notifies all waiters; only the thread whose node has become head goes on.
		try { // Will be at end of queue now

			// Check permission
			while (node != this.head)
				this.wait();

		} catch (final InterruptedException e) {
			// On interrupt the node is unlinked, so it cannot hold up threads queued behind it.
			if (this.head == node)
			{
				this.head = node.next;
				if (this.tail == node)
					tail = node.next;
				this.notifyAll();
			} else
			{
				// Find the predecessor and unlink the node
				LinkNode curr = head;
				for (; curr != null; curr = curr.next)
					if (curr.next == node) {
						curr.next = node.next;
						if (this.tail == node)
							this.tail = curr;

						break;
					}
				if (curr == null) // Not found in list then
					throw e;
			}

			throw e;
		}

		// The node is the token that release() must be given.
		return node;
	}

	/**
	 * Removes the enqueued object and notifies other threads
	 * so that the next item can make progress
	 *
	 * @param blocker
	 */
	public synchronized final void release(Object blocker) {
		// Only the head of the queue may release
		if (blocker != head)
			throw new IllegalStateException();

		// Dequeue from head
		final LinkNode node = head;
		this.head = node.next;
		if (this.tail == node)
			this.tail = node.next;
		// Clearing next keeps the recycled node from linking into the live queue.
		node.next = null;

		// Place into freelist
		if (this.freeTail == null)
			this.freeHead = node;
		else
			this.freeTail.next = node;
		this.freeTail = node;

		this.notifyAll(); // Wake the waiting threads
	}
}
