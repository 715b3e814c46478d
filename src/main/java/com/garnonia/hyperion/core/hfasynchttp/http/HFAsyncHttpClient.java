/*
 * Sends GET and POST requests for the native engine and for Java callers. Each public method
 * checks that the URL is non-null and non-empty, builds a new HFHttpClient with the given timeout
 * and starts the request on it; otherwise it only logs. Results go either to a caller-supplied
 * HFBaseCallback or to HFEngineHttpCallback, which passes status code and text, together with the
 * integer handle, to the static HFHttpCallback methods. The class has no fields, so calls do not
 * affect each other.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hfengine.jni.HFHttpCallback;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.List;
import java.util.Map;

/**
 * Bridges HTTP results to the native engine; each request gets a fresh HFHttpClient, and results
 * are forwarded together with the callback handle of their own request.
 */
public class HFAsyncHttpClient {

	/**
	 * Keeps the integer handle given by the engine and relays each result to HFHttpCallback; the
	 * response headers are dropped on both the success and the failure path.
	 */
	public static class HFEngineHttpCallback extends HFBaseCallback {

		/** The handle of the request this callback belongs to. */
		private final int callbackFunc;

		public HFEngineHttpCallback(int callbackFunc) {
			this.callbackFunc = callbackFunc;
		}

		@Override
		public void onSuccess(final String content, final Map<String, List<String>> headers,final int statusCode) {
			// The native call runs on a newly started thread, so this method returns at once and
			// two results may reach the engine in either order.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HFHttpCallback.onSuccessCallback(statusCode, content, callbackFunc);
				}
			}).start();
		}

		@Override
		public void onFail(final String content, final Map<String, List<String>> headers,final int statusCode) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A plain Throwable with no message or cause goes along with the failure; the
					// text and code given to onFail are what describe it.
					Throwable e = new Throwable();
					HFHttpCallback.onFailCallback(statusCode, content, e,
							callbackFunc);
				}
			}).start();
		}
	}

	/**
	 * @brief 异步Get请求
	 * @param strUrl
	 * @param nOutTime
	 *            毫秒
	 * @param pCallbackFunc
	 */
	public void get(String strUrl, int nOutTime, int pCallbackFunc) {

		HFLogger.d(
				"HFAsyncHttpClient",
				"In HFAsyncHttpClient get url: " + strUrl
						+ " pCallbackFunc: " + pCallbackFunc);

		HFEngineHttpCallback callback = new HFEngineHttpCallback(pCallbackFunc);
		// A null or empty URL starts no request, so the engine handle never receives a success or
		// a failure call.
		if (null != callback && null != strUrl && !strUrl.equals("")) {

			HFLogger.d(
					"HFAsyncHttpClient",
					"In HFAsyncHttpClient AsyncHttpClient url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

			HFHttpClient httpClient = new HFHttpClient();
			// nOutTime is in milliseconds and becomes the connect, write and read timeout;
			// HFHttpClient replaces values below 1000 with 10000.
			httpClient.setTimeOut(nOutTime);
			// A null param is replaced inside HFHttpClient by an empty HFRequestParam; this call
			// only queues the request, so the log line after it does not mean the request has
			// finished.
			httpClient.get(strUrl, null, callback);

			HFLogger.d(
					"HFAsyncHttpClient",
					"Out HFAsyncHttpClient get url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

		} else {
			HFLogger.d("HFAsyncHttpClient",
					"Exit HFAsyncHttpClient ");
		}

	}

	/**
	 * Same flow as the previous get, but the caller's param is passed on; HFHttpClient writes the
	 * request type, and a tag when none is set, into that object.
	 */
	public void get(String strUrl, HFRequestParam param, int nOutTime,
			int pCallbackFunc) {

		HFLogger.d(
				"HFAsyncHttpClient",
				"In HFAsyncHttpClient get param url: " + strUrl
						+ " pCallbackFunc: " + pCallbackFunc);

		HFEngineHttpCallback callback = new HFEngineHttpCallback(pCallbackFunc);
		if (null != callback && null != strUrl && !strUrl.equals("")) {
			HFLogger.d(
					"HFAsyncHttpClient",
					"In HFAsyncHttpClient AsyncHttpClient url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

			HFHttpClient httpClient = new HFHttpClient();
			httpClient.setTimeOut(nOutTime);
			httpClient.get(strUrl, param, callback);

			HFLogger.d(
					"HFAsyncHttpClient",
					"Out HFAsyncHttpClient get url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

		} else {
			HFLogger.d("HFAsyncHttpClient",
					"Exit HFAsyncHttpClient ");
		}

	}

	/**
	 * Here the caller's callback receives the result; pCallbackFunc is only logged.
	 */
	public void get(String strUrl, HFRequestParam param, int nOutTime, int pCallbackFunc, HFBaseCallback callback) {

		HFLogger.d(
				"HFAsyncHttpClient",
				"In HFAsyncHttpClient get param url: " + strUrl
						+ " pCallbackFunc: " + pCallbackFunc);

		// Unlike the other methods, a null callback also stops the request here.
		if (null != callback && null != strUrl && !strUrl.equals("")) {
			HFLogger.d(
					"HFAsyncHttpClient",
					"In HFAsyncHttpClient AsyncHttpClient url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

			HFHttpClient httpClient = new HFHttpClient();
			httpClient.setTimeOut(nOutTime);
			httpClient.get(strUrl, param, callback);

			HFLogger.d(
					"HFAsyncHttpClient",
					"Out HFAsyncHttpClient get url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

		} else {
			HFLogger.d("HFAsyncHttpClient",
					"Exit HFAsyncHttpClient ");
		}

	}

	/*
	 * @brief 异步post请求
	 * @param strUrl  @param pCallbackFunc
	 */
	public void post(String strUrl, int nOutTime, int pCallbackFunc) {

		HFLogger.d(
				"HFAsyncHttpClient",
				"In HFAsyncHttpClient post url: " + strUrl
						+ " pCallbackFunc: " + pCallbackFunc);

		HFEngineHttpCallback callback = new HFEngineHttpCallback(pCallbackFunc);
		if (null != callback && null != strUrl && !strUrl.equals("")) {
			HFLogger.d(
					"HFAsyncHttpClient",
					"In HFAsyncHttpClient post AsyncHttpClient url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

			HFHttpClient httpClient = new HFHttpClient();
			httpClient.setTimeOut(nOutTime);
			// Same flow as get, but HFHttpClient is given the POST type for this request.
			httpClient.post(strUrl, null, callback);

			HFLogger.d(
					"HFAsyncHttpClient",
					"Out HFAsyncHttpClient post url: " + strUrl
							+ " pCallbackFunc: " + pCallbackFunc);

		} else {
			HFLogger.d("HFAsyncHttpClient",
					"Exit HFAsyncHttpClient ");
		}

	}

	/**
	 * POST with a caller-built param; reusing that param object for another request carries over
	 * the tag and type HFHttpClient set on it.
	 */
	public void post(String strUrl, HFRequestParam param, int nOutTime,
			int pCallbackFunc) {

		HFLogger.d("HFAsyncHttpClient",
				"In HFAsyncHttpClient post RequestParams url: " + strUrl
						+ " pCallbackFunc: " + pCallbackFunc);

		HFEngineHttpCallback callback = new HFEngineHttpCallback(pCallbackFunc);
		if (null != callback && null != strUrl && !strUrl.equals("")) {

			HFLogger.d("HFAsyncHttpClient",
					"In HFAsyncHttpClient post AsyncHttpClient url: "
							+ strUrl + " pCallbackFunc: " + pCallbackFunc);

			HFHttpClient httpClient = new HFHttpClient();
			httpClient.setTimeOut(nOutTime);
			httpClient.post(strUrl, param, callback);

			HFLogger.d("HFAsyncHttpClient",
					"Out HFAsyncHttpClient post RequestParams url: "
							+ strUrl + " pCallbackFunc: " + pCallbackFunc);

		} else {
			HFLogger.d("HFAsyncHttpClient",
					"Exit HFAsyncHttpClient ");
		}

	}


}
