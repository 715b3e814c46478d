/*
 * Wraps an OkHttpClient to run GET, POST, download and upload requests, either as tasks on a
 * per-instance cached thread pool or synchronously on the caller's thread. Every configuration
 * setter changes the kept OkHttpClient.Builder and rebuilds the client, so settings accumulate,
 * and a request uses whichever client exists when it is started. Async requests are wrapped in
 * HttpRequestTask objects and recorded in a list guarded by lock; the cancel methods find tasks
 * there by tag, by URL or all at once, hand each to a CancelRequestTask and remove it. Every
 * request writes its type and, when missing, a tag into its HFRequestParam, and URLs pass through
 * normalizeUrl both when sent and when cancelled by URL.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.internal.CancelRequestTask;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.HttpRequestTask;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.PersistentCookieStore;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.SyncHttpRequest;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.File;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class HFHttpClient {

    /**
     * Guards tasks; every access to the list in this class happens inside synchronized(lock),
     * including the removal in cancelTask, which is only called by methods already holding it.
     */
    private final Object lock = new Object();
    /**
     * Kept after building so each setter can change one option and rebuild client without losing
     * the earlier ones.
     */
    private OkHttpClient.Builder clientBuilder;
    private OkHttpClient client;
    /**
     * Async tasks that were started and not yet removed; synchronous requests are never added.
     */
    private ArrayList<HttpRequestTask> tasks;
    private ExecutorService executor = null;
    /**
     * False by default, so URLs are sent and matched as given until setEnableUrlEncode(true) is
     * called.
     */
    private boolean urlEncodeEnabled;

    public HFHttpClient() {
        // Each instance gets its own builder, client, task list and cached thread pool;
        // HFAsyncHttpClient creates one instance per request.
        synchronized (lock) {
            clientBuilder = new OkHttpClient().newBuilder();
            client = clientBuilder.build();
            tasks = new ArrayList<>();
            executor = Executors.newCachedThreadPool();
        }
    }

    public void setTimeOut(long timeOut) {
        if (client != null && clientBuilder != null) {
            // Values under one second fall back to ten seconds: 500 becomes 10000, while 1000
            // stays 1000. The same value is then used for connect, write and read.
            if (timeOut < 1000) {
                timeOut = 10000;
            }
            client = clientBuilder.connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                    .readTimeout(timeOut, TimeUnit.MILLISECONDS).build();
        }
    }

    /**
     * Same floor as setTimeOut, but only the connect timeout changes; read and write keep their
     * builder values, and the two setters below work the same way for their own timeout.
     */
    public void setConnectTimeout(long connectTimeout) {
        if (client != null && clientBuilder != null) {
            if (connectTimeout < 1000) {
                connectTimeout = 10000;
            }
            client = clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    public void setWriteTimeout(long writeTimeout) {
        if (client != null && clientBuilder != null) {
            if (writeTimeout < 1000) {
                writeTimeout = 10000;
            }
            client = clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    public void setReadTimeout(long readTimeout) {
        if (client != null && clientBuilder != null) {
            if (readTimeout < 1000) {
                readTimeout = 10000;
            }
            client = clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
        }
    }

    /**
     * Returns the client as currently built; a later setter replaces the field with a new client,
     * so the returned object does not pick up later settings.
     */
    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public void get(String url, HFRequestParam param, HFBaseCallback callback) {
        requestAsync(url, param, callback, TYPE.GET);
    }

    /**
     * Runs on the calling thread and returns null when the URL is null or empty.
     */
    public HFSyncResponse syncGet(String url, HFRequestParam param, RESPONSE_TYPE type) {
        return executeSync(url, param, type, TYPE.GET);
    }

    public void post(String url, HFRequestParam param, HFBaseCallback callback) {
        requestAsync(url, param, callback, TYPE.POST);
    }

    public HFSyncResponse syncPost(String url, HFRequestParam param, RESPONSE_TYPE type) {
        return executeSync(url, param, type, TYPE.POST);
    }

    /**
     * -1 as startNetworkTime and null as dir are the values used when the caller gives neither.
     */
    public void download(String url, HFRequestParam param, HFProgressCallback progress) {
        download(url, param, progress, -1, null);
    }

    public void download(String url, HFRequestParam param, HFProgressCallback progress, long startNetworkTime) {
        download(url, param, progress, startNetworkTime, null);
    }

    public void download(String url, HFRequestParam param, HFProgressCallback progress, String dir) {
        download(url, param, progress, -1, dir);
    }

    /**
     * The progress callback is also an HFBaseCallback, so it takes the same executeAsync path as
     * get and post callbacks.
     */
    public void download(String url, HFRequestParam param, HFProgressCallback progress, long startNetworkTime, String dir) {
        executeAsync(url, param, progress, startNetworkTime, dir, TYPE.DOWNLOD);
    }

    public HFSyncResponse syncDownload(String url, HFRequestParam param, RESPONSE_TYPE type) {
        return executeSync(url, param, type, TYPE.DOWNLOD);
    }

    /**
     * No start time or directory applies here: -1 and null are passed on.
     */
    public void upload(String url, HFRequestParam param, HFProgressCallback progress) {
        executeAsync(url, param, progress, -1, null, TYPE.UPLOAD);
    }

    public HFSyncResponse syncUpload(String url, HFRequestParam param, RESPONSE_TYPE type) {
        return executeSync(url, param, type, TYPE.UPLOAD);
    }

    /**
     * Cancels every task whose tag equals tag.
     */
    public void cancelByTag(Object tag) {
        // A null tag cancels nothing. Since equals is used, all requests given equal tags are
        // cancelled together.
        if (tag == null) {
            return;
        }
        // Walking from the end keeps indexes valid: with three tasks, removing index 2 and then
        // index 1 never shifts an index still to be visited.
        synchronized (lock) {
            // 从后往前遍历，cancelTask 会从列表中移除当前项
            for (int i = tasks.size() - 1; i >= 0; i--) {
                HttpRequestTask task = tasks.get(i);
                HFRequestParam param = task.getRequestParam();
                if (param != null) {
                    if (tag.equals(param.getTag())) {
                        // Tasks whose param is null are skipped and stay in the list.
                        cancelTask(param, i, task.getCall(), (HFBaseCallback) task.getCallback(), true);
                    }
                }
            }
        }
    }

    public void cancelByUrl(String url) {
        cancelByUrl(url, true);
    }

    public void cancelByUrl(String url, boolean mayInterruptIfRunning) {
        // A null or empty URL cancels nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The URL is normalized the same way as in executeAsync so that it can equal the stored
        // task URL; switching setEnableUrlEncode between sending and cancelling can make the two
        // differ.
        url = normalizeUrl(url);
        synchronized (lock) {
            // Forward iteration works here only because the loop returns right after the first
            // removal, so at most one task, the earliest listed match, is cancelled.
            for (int i = 0; i < tasks.size(); i++) {
                HttpRequestTask task = tasks.get(i);
                HFRequestParam param = task.getRequestParam();
                String urlKey = task.getUrl();
                if (param != null) {
                    if (url.equals(urlKey)) {
                        cancelTask(param, i, task.getCall(), (HFBaseCallback) task.getCallback(), mayInterruptIfRunning);
                        return;
                    }
                }
            }
        }
    }

    public void cancelAll() {
        synchronized (lock) {
            // 从后往前遍历，cancelTask 会从列表中移除当前项
            for (int i = tasks.size() - 1; i >= 0; i--) {
                HttpRequestTask task = tasks.get(i);
                /**只要调用了取消就停止读取返回数据*/
                task.setStopRequested(true);
                // Every task is flagged to stop, but only tasks with a param are cancelled and
                // removed; a task without one keeps its place in the list.
                HFRequestParam param = task.getRequestParam();
                if (param != null) {
                    cancelTask(param, i, task.getCall(), (HFBaseCallback) task.getCallback(), true);
                }
            }
        }
    }

    /**
     * Removes a finished task, by identity.
     */
    public void removeTask(HttpRequestTask task) {
        synchronized (lock) {
            // A task that a cancel method already removed is not found, and the list stays
            // unchanged.
            tasks.remove(task);
        }
    }

    /**
     * Callers hold lock and pass the task's current index. The cancel work runs on the executor
     * with the current client, while the list entry is removed at once, so a later cancel cannot
     * pick the same task again.
     */
    private void cancelTask(HFRequestParam param, int index, Call call, HFBaseCallback callback, boolean mayInterruptIfRunning) {
        CancelRequestTask cancelRequestTask =
                new CancelRequestTask(client, param, call, callback, mayInterruptIfRunning);
        cancelRequestTask.executeOnExecutor(executor);
        tasks.remove(index);

    }

    private String normalizeUrl(String url) {
        // With encoding on, a space in the path becomes %20 while an existing %20 is kept; a URL
        // that HttpUrl cannot parse is logged and used unchanged.
        if (urlEncodeEnabled) {
            try {
                //外面传进来的可能编码过，也可能没有编码过：只编码未编码的字符，已有的转义保持不变
                url = HttpUrl.get(url).toString();
            } catch (Exception e) {
                HFLogger.e("URLENCODE", e);
            }
        }
        return url;
    }

    private void requestAsync(String url, HFRequestParam param, HFBaseCallback callback, TYPE type) {
        executeAsync(url, param, callback, -1, null, type);
    }

    /**
     * 具体的异步url请求
     *
     * @param url
     * @param param
     * @param callback
     * @param type
     */
    private void executeAsync(String url, HFRequestParam param, HFBaseCallback callback, long startNetworkTime, String saveDir, TYPE type) {
        // A null or empty URL starts nothing, and the callback is never called.
        if (!TextUtils.isEmpty(url)) {
            if (param == null) {
                // A missing param becomes an empty one so the type and tag below can be set; a
                // supplied param is changed in place.
                param = new HFRequestParam();
            }
            //赋值请求类型
            param.setType(type);
            Object tag = param.getTag();
            if (tag == null) {
                // A missing tag becomes a new object, so no two requests share it.
                param.setTag(new Object());
            }
            //校验url，防止特殊字符出现请求失败问题
            url = normalizeUrl(url);
            // A download into a folder, with no download file given, saves under the URL's last
            // path segment.
            if (saveDir != null && param.getDownloadFile() == null) {
                // Example: a URL ending in /files/app.apk with dir d saves to d/app.apk; the URL
                // used is the normalized one.
                param.addDownloadFile(new File(saveDir, Uri.parse(url).getLastPathSegment()));
            }
            // The task gets the client as built right now, so later setter calls, which replace
            // the field, do not reach it.
            HttpRequestTask<HFBaseCallback> task = new HttpRequestTask<>(url, param, callback, client, this, startNetworkTime, null);
            synchronized (lock) {
                // The task is listed before it starts, so a cancel made right after this method
                // returns can find it.
                tasks.add(task);
            }
            task.executeOnExecutor(executor);
        }
    }

    private HFSyncResponse executeSync(String url, HFRequestParam param, RESPONSE_TYPE type, TYPE requestType) {
        HFSyncResponse hfSyncResponse = null;
        if (!TextUtils.isEmpty(url)) {
            if (param == null) {
                param = new HFRequestParam();
            }
            param.setType(requestType);
            Object tag = param.getTag();
            if (tag == null) {
                param.setTag(new Object());
            }
            url = normalizeUrl(url);
            // The request runs on the calling thread and is never placed in tasks, so none of the
            // cancel methods can reach it.
            hfSyncResponse = new SyncHttpRequest<>(url, param, client, type, this).execute();
        }
        return hfSyncResponse;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.socketFactory(socketFactory).build();
        }
    }

    /**
     * These getters read from the current client, so they reflect the last setter applied.
     */
    public SocketFactory getSocketFactory() {
        if (client != null) {
            return client.socketFactory();
        }
        return null;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.sslSocketFactory(sslSocketFactory).build();
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        if (client != null) {
            return client.sslSocketFactory();
        }
        return null;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.hostnameVerifier(hostnameVerifier).build();
        }
    }

    public HostnameVerifier getHostnameVerifier() {
        if (client != null) {
            return client.hostnameVerifier();
        }
        return null;
    }

    /**
     * A null or empty serviceIp leaves the proxy unchanged; DIRECT connects without a proxy, so its
     * address is not used.
     */
    public void setProxy(PROXY_TYPE proxyType, String serviceIp, int port) {
        if (TextUtils.isEmpty(serviceIp)) {
            return;
        }
        //初始化proxy
        Proxy.Type type = Proxy.Type.DIRECT;
        switch (proxyType) {
            case DIRECT:
                type = Proxy.Type.DIRECT;
                break;
            case HTTP:
                type = Proxy.Type.HTTP;
                break;
            case SOCKS:
                type = Proxy.Type.SOCKS;
                break;
            default:
                break;
        }
        // The address is built even for DIRECT; InetSocketAddress rejects a port outside 0 to
        // 65535 with an IllegalArgumentException before the proxy is touched.
        InetSocketAddress address = new InetSocketAddress(serviceIp, port);
        // Example: HTTP with a host and port 8080 gives an HTTP proxy at that host and port; SOCKS
        // works the same way.
        Proxy proxy = type == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy(type, address);
        if (client != null && clientBuilder != null) {
            client = clientBuilder.proxy(proxy).build();
        }
    }

    public void setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.retryOnConnectionFailure(retryOnConnectionFailure).build();
        }
    }

    public void setFollowRedirects(boolean followRedirects) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.followRedirects(followRedirects).build();
        }
    }

    public void setFollowSslRedirects(boolean followProtocolRedirects) {
        if (client != null && clientBuilder != null) {
            client = clientBuilder.followSslRedirects(followProtocolRedirects).build();
        }
    }

    /**
     * Counts the connections in the current client's pool, or returns 0 when client is null.
     */
    public int getHttpConnectionCount() {
        int count = 0;
        if (client != null) {
            count = client.connectionPool().connectionCount();
        }
        return count;
    }

    /**
     * don't use this method
     */
    @Deprecated
    public void setCookieHandler(CookieHandler cookieHandler) {

    }

    /**
     * don't use this method
     */
    @Deprecated
    public CookieHandler getCookieHandler() {
        return null;
    }

    public void enableDefaultCookie(final Context context, boolean enable) {
        if (enable) {
            if (client != null && clientBuilder != null) {
                // Each call with enable set installs a new jar with its own PersistentCookieStore
                // built from context.
                client = clientBuilder.cookieJar(new CookieJar() {
                    private final PersistentCookieStore cookieStore = new PersistentCookieStore(context);
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                         /*1.httpUrl 是客户端向服务端成功请求的时候生成的，一般不会存在问题
                         2.list 为服务端返回的cookie信息*/
                        if (httpUrl != null && list != null) {
                            // Every cookie of the response is saved against the URL that was
                            // requested.
                            for (Cookie cookie : list) {
                                cookieStore.saveCookie(httpUrl, cookie);
                            }
                        } else {
                            HFLogger.e("HFHttpClient", "saveFromResponse httpUrl=" + httpUrl + ", list=" + list);
                        }
                    }
                    /**
                     * 会在okhttp3框架中自动调用
                     * 从本地里面获取cookie信息，然后发送给服务端
                     * */
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.getCookies(httpUrl);
                        // OkHttp uses the returned list directly, so a null from the store is
                        // turned into an empty list, and then no cookies are sent.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                }).build();
            }
        } else {
            // Disabling installs NO_COOKIES, which stores nothing and sends no cookies.
            client = clientBuilder.cookieJar(CookieJar.NO_COOKIES).build();
        }
    }

    public void setEnableUrlEncode(boolean enable) {
        // Affects only later normalizeUrl calls; tasks already listed keep the URL they were
        // stored with.
        urlEncodeEnabled = enable;
    }

    public enum TYPE {
        /**
         * Written into HFRequestParam by each request method to record what kind of request it is.
         */
        GET, POST, DOWNLOD, UPLOAD
    }

    public enum RESPONSE_TYPE {
        STRING, STREAM
    }

    public enum PROXY_TYPE {
        DIRECT, HTTP, SOCKS
    }
}
