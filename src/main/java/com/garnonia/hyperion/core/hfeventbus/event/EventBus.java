/*
 * Delivers each posted object to the subscriber methods registered for its exact runtime class,
 * and picks the thread from the method's name. register scans a subscriber's public one-argument
 * methods into subscriptionsByEventType and records their types in typesBySubscriber so unregister
 * can find them again; both run under this instance's lock. post reads a subscription list under
 * that lock but walks it outside, which the copy-on-write list allows while other threads
 * register. Deliveries that change thread pass through PendingPost queues, and each dequeued post
 * checks the active flag that unregister clears.
 */
package com.garnonia.hyperion.core.hfeventbus.event;

import android.os.Handler;
import android.os.Looper;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件总线：按事件类型分发给已注册的订阅者。订阅者的单参数 public 方法
 * onEvent（发送线程）、onEventMainThread、onEventBackgroundThread、onEventAsync 接收该参数类型的事件
 */
public class EventBus {

	private static final String TAG = "EventBus";
	/**
	 * Volatile so the double-checked lazy creation in getDefault publishes a fully built bus.
	 */
	private static volatile EventBus defaultInstance;

	private final Map<Class<?>, CopyOnWriteArrayList<Subscription>> subscriptionsByEventType = new HashMap<>();
	/**
	 * Also marks a subscriber as registered, even with an empty list, so a second register call
	 * returns at once.
	 */
	private final Map<Object, List<Class<?>>> typesBySubscriber = new HashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final PendingPostQueue mainQueue = new PendingPostQueue();
	private final PendingPostQueue backgroundQueue = new PendingPostQueue();
	private final PendingPostQueue asyncQueue = new PendingPostQueue();
	/**
	 * Read and written only while holding backgroundQueue's monitor.
	 */
	private boolean backgroundRunning;

	public static EventBus getDefault() {
		if (defaultInstance == null) {
			synchronized (EventBus.class) {
				if (defaultInstance == null) {
					defaultInstance = new EventBus();
				}
			}
		}
		return defaultInstance;
	}

	private static ThreadMode threadModeOf(String methodName) {
		if ("onEvent".equals(methodName)) {
			return ThreadMode.PostThread;
		} else if ("onEventMainThread".equals(methodName)) {
			return ThreadMode.MainThread;
		} else if ("onEventBackgroundThread".equals(methodName)) {
			return ThreadMode.BackgroundThread;
		} else if ("onEventAsync".equals(methodName)) {
			return ThreadMode.Async;
		}
		return null;
	}

	public synchronized void register(Object subscriber) {
		if (typesBySubscriber.containsKey(subscriber)) {
			return;
		}
		List<Class<?>> types = new ArrayList<>();
		for (Method method : subscriber.getClass().getMethods()) {
			ThreadMode mode = threadModeOf(method.getName());
			if (mode == null || method.getParameterTypes().length != 1) {
				continue;
			}
			// The declared parameter class is the key, and post looks up the event's exact class,
			// so onEvent(Object) never receives a posted String.
			Class<?> eventType = method.getParameterTypes()[0];
			CopyOnWriteArrayList<Subscription> subscriptions = subscriptionsByEventType.get(eventType);
			if (subscriptions == null) {
				subscriptions = new CopyOnWriteArrayList<>();
				subscriptionsByEventType.put(eventType, subscriptions);
			}
			subscriptions.add(new Subscription(subscriber, new SubscriberMethod(method, mode, eventType), 0));
			types.add(eventType);
		}
		typesBySubscriber.put(subscriber, types);
	}

	public synchronized void unregister(Object subscriber) {
		List<Class<?>> types = typesBySubscriber.remove(subscriber);
		if (types == null) {
			return;
		}
		for (Class<?> eventType : types) {
			for (Subscription subscription : subscriptionsByEventType.get(eventType)) {
				if (subscription.subscriber == subscriber) {
					subscription.active = false;
					subscriptionsByEventType.get(eventType).remove(subscription);
				}
			}
		}
	}

	public void post(Object event) {
		CopyOnWriteArrayList<Subscription> subscriptions;
		synchronized (this) {
			subscriptions = subscriptionsByEventType.get(event.getClass());
		}
		if (subscriptions == null) {
			return;
		}
		boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
		for (Subscription subscription : subscriptions) {
			switch (subscription.subscriberMethod.threadMode) {
				case PostThread:
					invoke(subscription, event);
					break;
				case MainThread:
					if (mainThread) {
						invoke(subscription, event);
					} else {
						// One Runnable is posted per enqueued item, so each run polls exactly one
						// pending post; the async queue below works the same way.
						mainQueue.enqueue(PendingPost.obtain(subscription, event));
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								invoke(mainQueue.poll());
							}
						});
					}
					break;
				case BackgroundThread:
					// Off the main thread the posting thread already counts as a background
					// thread, so the event is delivered in place.
					if (mainThread) {
						enqueueBackground(PendingPost.obtain(subscription, event));
					} else {
						invoke(subscription, event);
					}
					break;
				case Async:
					asyncQueue.enqueue(PendingPost.obtain(subscription, event));
					// Each async task takes one item from the shared queue on a pooled thread, so
					// async subscribers run in no fixed order.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							invoke(asyncQueue.poll());
						}
					});
					break;
			}
		}
	}

	/** 同一时间只有一个后台线程按发送顺序处理队列 */
	private void enqueueBackground(PendingPost pendingPost) {
		synchronized (backgroundQueue) {
			backgroundQueue.enqueue(pendingPost);
			if (backgroundRunning) {
				return;
			}
			backgroundRunning = true;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// On a timeout the queue is checked again under the lock before the flag
						// is cleared, so an item added in between is either found here or its
						// enqueuer sees the flag false and starts a new runner.
						PendingPost next = backgroundQueue.pollWait(1000);
						if (next == null) {
							synchronized (backgroundQueue) {
								next = backgroundQueue.poll();
								if (next == null) {
									backgroundRunning = false;
									return;
								}
							}
						}
						invoke(next);
					}
				} catch (InterruptedException e) {
					HFLogger.w(TAG, "background delivery interrupted");
					synchronized (backgroundQueue) {
						// Clearing the flag lets the next enqueue start a fresh runner; items
						// still queued wait until then.
						backgroundRunning = false;
					}
				}
			}
		});
	}

	private void invoke(PendingPost pendingPost) {
		Object event = pendingPost.event;
		Subscription subscription = pendingPost.subscription;
		// Both fields are read before the post is recycled, so nothing after this line touches it.
		PendingPost.recycle(pendingPost);
		if (subscription.active) {
			invoke(subscription, event);
		}
	}

	private void invoke(Subscription subscription, Object event) {
		try {
			subscription.subscriberMethod.method.invoke(subscription.subscriber, event);
		} catch (InvocationTargetException e) {
			// A throwing subscriber does not stop delivery to the rest of the list.
			HFLogger.e(TAG, "subscriber failed: " + e.getCause());
		} catch (IllegalAccessException e) {
			HFLogger.e(TAG, "subscriber not accessible: " + e);
		}
	}
}
