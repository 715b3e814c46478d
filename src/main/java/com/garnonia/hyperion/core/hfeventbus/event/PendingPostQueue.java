/*
 * Singly linked FIFO of PendingPost nodes, appended at tail and taken from head. Every method is
 * synchronized on the queue, so an enqueue can wake a consumer blocked in pollWait.
 */
package com.garnonia.hyperion.core.hfeventbus.event;

/**
 * 事件处理队列
 */
final class PendingPostQueue {
	private PendingPost head;
	private PendingPost tail;

	synchronized void enqueue(PendingPost pendingPost) {
		// A null node is ignored and wakes no waiter.
		if (pendingPost == null) {
			return;
		}
		// 将pendingPost放到队列tail位置
		if (tail != null) {
			tail.next = pendingPost;
			tail = pendingPost;
		} else if (head == null) {
			head = tail = pendingPost;
		} else {
			// 有head但没有tail时不入队
			return;
		}
		// 唤醒在pollWait中等待的线程
		notifyAll();
	}

	/**
	 * 从队列中取出PendingPost，第一次取出head
	 */
	synchronized PendingPost poll() {
		PendingPost pendingPost = head;
		if (head != null) {
			head = head.next;
			// Taking the last node clears tail too, so the next enqueue goes through the
			// empty-queue branch.
			if (head == null) {
				tail = null;
			}
		}
		return pendingPost;
	}

	/**
	 * 处于wait状态，等待被poll
	 */
	synchronized PendingPost pollWait(int maxMillisToWait) throws InterruptedException {
		// wait can return on timeout with nothing queued, so the result may be null. A
		// maxMillisToWait of 0 waits with no timeout.
		if (head == null) {
			// 如若当前head为空，则等待新的pendingPost被enqueue或者maxMillisToWait之后在被poll()取出
			wait(maxMillisToWait);
		}
		return poll();
	}
	
}
