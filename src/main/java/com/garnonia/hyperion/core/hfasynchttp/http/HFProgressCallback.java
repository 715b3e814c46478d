/*
 * Adds progress reporting, as amount done against total, to HFBaseCallback.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

public abstract class HFProgressCallback extends HFBaseCallback {

	public abstract void onProgress(long progress, long total);
	
}
