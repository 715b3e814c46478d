package com.garnonia.hyperion.core.hfeventbus.event;

/**
 * Defines threading modes.
 */
public enum ThreadMode {
	/**
	 * 和post消息的线程保持一致
	 */
	PostThread,
	
	/**
	 * 在主线程中执行消息回调
	 */
	MainThread,
	
	/**
	 * 在后台线程中执行消息回调
	 */
	BackgroundThread,
	
	/**
	 * 在单独线程池中执行消息回调
	 */
	Async
}
