/*
 * Runs one HTTP call as an AsyncTask. The constructor checks and stores the inputs, doInBackground
 * builds an OkHttp request from HFRequestParam according to its type and executes it
 * synchronously, and onPostExecute reports the outcome on the main thread. Results pass between
 * the two threads only through fields (body, headers, statusCode, response, exception), which
 * doInBackground writes and onPostExecute reads afterwards. Downloads stream the body into a file
 * and report progress through publishProgress. Uploads send a multipart body wrapped in
 * ProgressRequestBody, which reports from the thread writing the body. A canceled call ends the
 * task without onSuccess or onFail.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFUtils;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * T is the caller's callback type. It is cast to HFBaseCallback for results and to
 * HFProgressCallback for download and upload progress, so the callback must implement the
 * interface its request type needs.
 */
public class HttpRequestTask<T> extends AsyncTask<Void, Long, Boolean> {

    private T callback;
    private String url;
    private String tag = "HFAsyncHttpTask";
    private OkHttpClient client;
    private Request request;
    private Response response;
    private Call call;
    private String body;
    private Map<String, List<String>> headers;
    private String cookie;
    private HFRequestParam requestParam;
    private int statusCode;
    private HFHttpClient.TYPE type;
    private boolean cancelled;
    private Exception exception;
    /**
     * Volatile because setStopRequested is called from another thread while the download loop in
     * executeRequest reads it.
     */
    private volatile boolean stopRequested;
    private long timeout;
    private HFHttpClient httpClient;

    public HttpRequestTask(String httpUrl, HFRequestParam httpRequestParams,
                           T callBack, OkHttpClient client, HFHttpClient httpClient, long timeout, String cookie) {
        this.stopRequested = false;
        this.timeout = -1;

        init(httpUrl, httpRequestParams, callBack, client, httpClient, timeout, cookie);
    }

    private void init(String httpUrl, HFRequestParam httpRequestParams,
                      T httpCallback, OkHttpClient client, HFHttpClient httpClient, long timeout, String cookie) {
        // Invalid input is reported at once on the constructing thread with code -2, and no field
        // is set. Because url stays null, doInBackground returns false, and onPostExecute, with
        // callback and httpClient null, reports nothing more and removes nothing.
        if (TextUtils.isEmpty(httpUrl) || client == null || httpRequestParams == null) {
            ((HFBaseCallback) httpCallback).onFail("invalide params", null, -2);
            return;
        }
        this.url = httpUrl;
        this.type = httpRequestParams.getType();
        this.requestParam = httpRequestParams;
        this.callback = httpCallback;
        this.client = client;
        this.httpClient = httpClient;
        this.cookie = cookie;
        this.cancelled = false;
        this.timeout = timeout;
    }

    public HFRequestParam getRequestParam() {
        return requestParam;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Any exception from building or executing, such as an unparsable URL or a network error,
        // is kept for onPostExecute's failure message instead of escaping the worker thread.
        try {
            request = buildRequest();
            return request != null && executeRequest(this.request);
        } catch (Exception e) {
            exception = e;
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Only downloads publish progress here, as (bytes so far, total); upload progress goes
        // straight from ProgressRequestBody to the callback.
        if (type == HFHttpClient.TYPE.DOWNLOD) {
            long currentSize = values[0];
            long contentLength = values[1];
            if (callback != null) {
                ((HFProgressCallback) callback).onProgress(currentSize, contentLength);
            }
        }
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // When the call was canceled, neither the callback nor removeTask runs; any report of the
        // cancel comes from CancelRequestTask's onFail.
        if (call != null && call.isCanceled()) {
            return;
        }
        if (callback != null) {
            if (result) {
                ((HFBaseCallback) callback).onSuccess(body, headers, statusCode);
            } else {
                // With no response, as when execute threw, the request's own headers (the cookie
                // and any added ones) are passed instead, so onFail still gets a map.
                if (response == null && request != null && request.headers() != null) {
                    headers = request.headers().toMultimap();
                }
                // The message prefers the exception's text, then the response's reason phrase,
                // then an empty string. statusCode stays 0 when no response arrived. Example: a
                // GET answered with 404 gives onFail(reason phrase, response headers, 404).
                String message = exception != null ? exception.toString()
                        : response != null ? response.message() : "";
                ((HFBaseCallback) callback).onFail(message, headers, statusCode);
            }
        }
        if (httpClient != null) {
            httpClient.removeTask(this);
        }
    }

    //构建各种类型的请求Request
    private Request buildRequest() throws Exception {
        RequestBody postBody = null;
        // url(url) throws on an unparsable URL, which doInBackground turns into a failure. The
        // cookie header is added before the type's own headers.
        Request.Builder builder = new Request.Builder().url(url);
        if (builder != null) {
            if (!TextUtils.isEmpty(cookie)) {
                builder.addHeader("cookie", cookie);
            }
            switch (type) {
                case GET:
                    // Parameters go into the query string through HFUtils.getFullUrl, and
                    // builder.url(fullUrl) below replaces the URL set above.
                    ConcurrentHashMap<String, String> getParams = requestParam.getParams();
                    String fullUrl = url;
                    if (getParams != null) {
                        fullUrl = HFUtils.getFullUrl(url, getParams);
                    }
                    ConcurrentHashMap<String, String> getHeaders = requestParam.getHeaders();
                    if (getHeaders != null) {
                        addHeaders(builder, getHeaders);
                    }
                    Object getTag = requestParam.getTag();
                    // This is the only branch that sets the tag, so among these types only GET
                    // calls carry requestParam's tag for CancelRequestTask to match.
                    if (getTag != null) {
                        builder.tag(getTag);
                    }
                    HFLogger.d(tag, "url=" + fullUrl);
                    return builder.url(fullUrl).get().build();
                case POST:
                    ConcurrentHashMap<String, String> postHeaders = requestParam.getHeaders();
                    if (postHeaders != null) {
                        // Added to the cookie header above, which stays.
                        addHeaders(builder, postHeaders);
                    }
                    String json = requestParam.getJsonString();
                    // A JSON string takes precedence: when it is set, the parameters are not sent
                    // at all.
                    if (json != null) {
                        postBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    } else {
                        FormBody.Builder postBuilder = new FormBody.Builder();
                        ConcurrentHashMap<String, String> postParams = requestParam.getParams();
                        if (postParams != null) {
                            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                                postBuilder.add(entry.getKey(), entry.getValue());
                            }
                        }
                        // With no JSON and no parameters, the form is empty and the request
                        // stays a POST.
                        postBody = postBuilder.build();
                    }
                    if (postBody == null) {
                        return builder.build();
                    } else {
                        return builder.post(postBody).build();
                    }
                case DOWNLOD:
                    ConcurrentHashMap<String, String> headers = requestParam.getHeaders();
                    if (headers != null) {
                        addHeaders(builder, headers);
                    }
                    String jsons = requestParam.getJsonString();
                    if (jsons != null) {
                        postBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsons);

                    } else {
                        FormBody.Builder postBuilder = new FormBody.Builder();
                        ConcurrentHashMap<String, String> postParams = requestParam.getParams();
                        // addBody becomes true only when there is at least one parameter. With no
                        // JSON and no parameters there is no body, and builder.build() makes a
                        // GET; parameters never go into the URL here. Example: params {} give a
                        // GET, while params {id=1} give a form POST of id=1.
                        boolean addBody = false;
                        if (postParams != null) {
                            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                                postBuilder.add(entry.getKey(), entry.getValue());
                                addBody = true;
                            }
                        }
                        if (addBody) {
                            postBody = postBuilder.build();
                        }
                    }
                    if (postBody == null) {
                        return builder.build();
                    } else {
                        return builder.post(postBody).build();
                    }
                case UPLOAD:
                    MultipartBody.Builder multipartBuilder = null;
                    ConcurrentHashMap<String, String> headerParams = requestParam.getHeaders();
                    if (headerParams != null) {
                        addHeaders(builder, headerParams);
                    }

                    multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    ConcurrentHashMap<String, String> params = requestParam.getParams();
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            // Each string parameter becomes a part with only a Content-Disposition
                            // header and no media type.
                            multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                                    RequestBody.create(null, value));
                        }
                    }
                    ConcurrentHashMap<String, File> fileList = requestParam.getUploadFile();
                    if (fileList != null) {
                        for (Map.Entry<String, File> entry : fileList.entrySet()) {
                            String key = entry.getKey();
                            File file = entry.getValue();
                            String fileName = file.getName();
                            // The part's media type comes from the file name via getContentType,
                            // and the file itself is read when the body is written.
                            multipartBuilder.addFormDataPart(key, fileName, RequestBody.create(MediaType.parse(getContentType(fileName)), file));
                        }
                    }
                    ConcurrentHashMap<String, byte[]> fileBytes = requestParam.getUploadByte();
                    if (fileBytes != null) {
                        for (Map.Entry<String, byte[]> entry : fileBytes.entrySet()) {
                            String key = entry.getKey();
                            byte[] bytes = entry.getValue();
                            // For byte parts, the map's key is parsed as the part's media type.
                            // The part has no Content-Disposition header, so it carries no form
                            // field name.
                            multipartBuilder.addPart(RequestBody.create(MediaType.parse(key), bytes));
                        }
                    }
                    MultipartBody requestBody = multipartBuilder.build();
                    // The wrapper reports bytes written to the callback, which must therefore be
                    // an HFProgressCallback for uploads.
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, (HFProgressCallback) callback);
                    return builder.post(progressRequestBody).build();
            }
        }
        // Reached when type matches none of the four cases; doInBackground then returns false.
        return null;
    }

    /**
     * addHeader appends rather than replaces, so a name given twice is sent twice.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Looks the name up in the platform's file-name map; a name the map does not know yields null
     * and falls back to application/octet-stream.
     */
    private String getContentType(String filePath) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(filePath);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    private boolean executeRequest(Request request) throws Exception {
        // body is reset so that a download, whose body is never read as a string, reports an empty
        // body to onSuccess.
        body = "";
        long contentLength = -1;
        ResponseBody responseBody = null;
        // The call is stored before execute blocks, so getCall and cancel can reach it while the
        // request is in flight.
        call = client.newCall(request);
        response = call.execute();
        if (response != null) {
            statusCode = response.code();
            responseBody = response.body();
            if (responseBody != null) {
                // contentLength is -1 when the server did not state a length.
                contentLength = responseBody.contentLength();
            }
            if (type != HFHttpClient.TYPE.DOWNLOD && responseBody != null) {
                // string() reads the whole body into memory and closes it; downloads skip this so
                // the stream can go to the file.
                body = responseBody.string();
            }
            if(response.headers() != null) {
                // Response headers replace anything set earlier, so both callbacks see the
                // server's headers whenever a response exists.
                headers = response.headers().toMultimap();
            }
        }
        if (type == HFHttpClient.TYPE.DOWNLOD) {
            assert response != null;
            if (response.isSuccessful() && responseBody != null) {
                long size = -1;
                if (response.isSuccessful() && headers != null) {
                    // toMultimap gives the names in lower case
                    if (headers.containsKey("content-length")) {
                        // Non-numeric text throws; the exception is caught in doInBackground and
                        // turned into a failure.
                        size = Long.valueOf(headers.get("content-length").get(0));
                        HFLogger.d("haohua", "doRequest size = " + size + ", contentLength = " + contentLength);
                    }
                }
                InputStream inputStream = responseBody.byteStream();
                File downloadFile = requestParam.getDownloadFile();
                if (downloadFile == null) {
                    // Without a target file, the body is closed unread and the task fails with the
                    // response's status code and reason phrase.
                    responseBody.close();
                    return false;
                }
                // A download replaces the file.
                FileOutputStream fos = new FileOutputStream(downloadFile);

                int len = 0;
                long currentSize = 0;
                byte[] buf = new byte[2048];
                // stopRequested ends the loop quietly and still goes on to the size check.
                // Both streams are closed on every way out.
                try {
                    // read runs before stopRequested is tested, so the chunk read at the moment of
                    // stopping is dropped, not written.
                    while ((len = inputStream.read(buf)) != -1 && !stopRequested) {
                        if (cancelled) {
                            return false;
                        }
                        fos.write(buf, 0, len);
                        currentSize += len;
                        // Progress is published after each read of up to 2048 bytes, but only when
                        // the total is known; with an unknown length, a single final update
                        // follows.
                        if (contentLength != -1) {
                            publishProgress(currentSize, contentLength);
                        }
                    }
                    if (contentLength == -1) {
                        // Example: 5000 bytes with no stated length give one onProgress(5000,
                        // 5000) after the loop.
                        publishProgress(currentSize, currentSize);
                    }
                    // Closing here lets an error on close propagate and fail the task; the finally
                    // closes cover the paths that leave early.
                    inputStream.close();
                    fos.close();
                } finally {
                    HFIOUtils.safeClose(inputStream);
                    HFIOUtils.safeClose(fos);
                }
                HFLogger.d("download", "doRequest download success currentSize = " + currentSize + ", size = " + size);
                if (size == -1) {
                    // without a size to compare against, only a download that was not stopped
                    // counts as complete
                    return !stopRequested;
                }
                // A stopped or truncated download ends short of the header's size and fails.
                return currentSize == size;
            }
            // an unsuccessful download's body is not read
            if (responseBody != null) {
                responseBody.close();
            }
        } else {
            assert response != null;
            // isSuccessful covers codes 200 to 299; any other code, such as 304, fails even though
            // its body was read.
            if (response.isSuccessful()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the download loop reads this flag, and a stop leaves the bytes written so far in the
     * file.
     */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }


    /**
     * Null until executeRequest has created the call.
     */
    public Call getCall() {
        return call;
    }

    public T getCallback() {
        return callback;
    }


}
