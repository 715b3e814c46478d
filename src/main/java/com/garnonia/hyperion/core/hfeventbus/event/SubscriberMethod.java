/*
 * Describes one subscriber method: the reflected Method, the thread mode it runs in and the event
 * type it accepts. Equality compares a signature string that is built lazily from the declaring
 * class name, '#', the method name, '(' and the event type name. hashCode uses only the Method's
 * hash.
 */
package com.garnonia.hyperion.core.hfeventbus.event;

import java.lang.reflect.Method;

/**
 * @Description:订阅方法
 */
final class SubscriberMethod {
	final Method method;					//订阅方法
	final ThreadMode threadMode;		//执行线程类型
	final Class<?> eventType;			//订阅消息类型

	/**
	 * Null until the first equals call builds it through ensureMethodString.
	 */
	String methodString;					//方法签名

	SubscriberMethod(Method method, ThreadMode threadMode, Class<?> eventType) {
		this.method = method;
		this.threadMode = threadMode;
		this.eventType = eventType;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof SubscriberMethod) {
			// Both strings are built before comparing, because either side may not have been
			// compared yet.
			ensureMethodString();
			SubscriberMethod otherSubscriberMethod = (SubscriberMethod) other;
			otherSubscriberMethod.ensureMethodString();
			return methodString.equals(otherSubscriberMethod.methodString);
		} else {
			return false;
		}
	}
	/**
	 * 根据订阅方法和订阅消息类型得到方法签名
	 * 订阅方法所在类 + # + 订阅方法名称 + （订阅消息类型
	 */
	private synchronized void ensureMethodString() {
		// Built once per instance. For example, method onEvent declared in com.x.A taking String
		// gives "com.x.A#onEvent(java.lang.String".
		if (methodString == null) {
			StringBuilder builder = new StringBuilder(64);
			builder.append(method.getDeclaringClass().getName());
			builder.append('#').append(method.getName());
			builder.append('(').append(eventType.getName());
			methodString = builder.toString();
		}
	}

	@Override
	public int hashCode() {
		return method.hashCode();
	}
}
