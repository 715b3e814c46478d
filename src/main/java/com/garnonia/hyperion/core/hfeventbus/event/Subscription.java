/*
 * Pairs a subscriber object with one of its SubscriberMethods and a priority. Equality requires
 * the very same subscriber instance and an equal method signature.
 */
package com.garnonia.hyperion.core.hfeventbus.event;

/**
 * 订阅者
 */
final class Subscription {
	final Object subscriber;							//订阅事件对应观察者对象,eg:Activity
	final SubscriberMethod subscriberMethod;	//订阅事件方法对象,包含订阅的事件类型和执行事件的线程类型
	final int priority;									//订阅者优先级
	/**
	 * volatile, so a change to false made by one thread is seen by threads delivering events.
	 */
	volatile boolean active;							//表示是否已经订阅，false表示取消订阅

	Subscription(Object subscriber, SubscriberMethod subscriberMethod, int priority) {
		this.subscriber = subscriber;
		this.subscriberMethod = subscriberMethod;
		this.priority = priority;
		active = true;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Subscription) {
			Subscription otherSubscription = (Subscription) other;
			return subscriber == otherSubscription.subscriber && subscriberMethod.equals(otherSubscription.subscriberMethod);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Reads methodString directly, so it must already be built, for example by an earlier
		// equals call. Otherwise this throws NullPointerException.
		return subscriber.hashCode() + subscriberMethod.methodString.hashCode();
	}
}
