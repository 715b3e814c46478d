/*
 * Pools PendingPost nodes, each carrying an event and its Subscription through a queue, so that
 * released nodes are reused instead of allocating one per post. obtain takes the most recently
 * released node from a shared static list, and recycle clears a node and returns it to that list.
 * The list holds at most 10000 nodes and is guarded by its own lock.
 */
package com.garnonia.hyperion.core.hfeventbus.event;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {
	/**
	 * Shared by every thread that posts. Each access synchronizes on this list, and removing from
	 * its end keeps taking a node cheap.
	 */
	private final static List<PendingPost> pool = new ArrayList<PendingPost>();

	Object event;
	Subscription subscription;
	/**
	 * Link to the following node while queued. Both obtain and recycle reset it to null, so a
	 * reused node never drags along an old chain.
	 */
	PendingPost next;

	private PendingPost(Object event, Subscription subscription) {
		this.event = event;
		this.subscription = subscription;
	}

	static PendingPost obtain(Subscription subscription, Object event) {
		synchronized (pool) {
			// 从对象池中获取PendingPost实例
			int size = pool.size();
			if (size > 0) {
				PendingPost pendingPost = pool.remove(size - 1);
				pendingPost.event = event;
				pendingPost.subscription = subscription;
				pendingPost.next = null;
				return pendingPost;
			}
		}
		// 对象池中没有PendingPost实例，则自己创建
		return new PendingPost(event, subscription);
	}

	/**
	 * 释放PendingPost
	 * @param pendingPost 要释放的PendingPost实例
	 */
	static void recycle(PendingPost pendingPost) {
		// Fields are cleared before pooling, so a pooled node keeps no reference to the event or
		// the subscriber.
		pendingPost.event = null;
		pendingPost.subscription = null;
		pendingPost.next = null;
		synchronized (pool) {
			// 对象池未满时，将可用的实例放到对象池中
			if (pool.size() < 10000) {
				pool.add(pendingPost);
			}
		}
	}

}
