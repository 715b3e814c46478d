/*
 * Builds one OkHttp request from an HFRequestParam, runs it synchronously on the calling thread,
 * and packs the status, headers and body into an HFSyncResponse. The constructor only stores its
 * inputs. execute() then calls buildRequest(), which picks a body shape from the param's type, and
 * passes the result to executeRequest(), which makes the blocking call. Most failures while
 * building or sending are stored in the private error field rather than thrown. The caller then
 * sees either a null result or an HFSyncResponse with no status or content set. A GET build
 * rewrites the url field, so each instance serves a single execute().
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFSyncResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.HFUtils;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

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
 * Holds the inputs for one call, plus the outcome state (error, httpResponse, currentRequest) that
 * the private methods fill in as execute() runs.
 */
public class SyncHttpRequest<T> {
    /**
     * Last exception caught while building or sending. Each new failure overwrites it, and a later
     * success does not clear it.
     */
    private Exception error;
    /**
     * OkHttp response from the last call, kept after executeRequest returns. For stream results
     * its body stays open so the caller can read it.
     */
    private Response httpResponse;
    private Object result;
    private String url;
    private HFHttpClient.TYPE method;
    private HFRequestParam requestParam;
    private HFHttpClient.RESPONSE_TYPE responseType;
    private OkHttpClient okHttpClient;

    private boolean hasParams;

    /**
     * The request built by the latest execute(), or null when building failed.
     */
    private Request currentRequest;
    private HFHttpClient httpClient;

    public SyncHttpRequest(String url, HFRequestParam requestParam,
                           OkHttpClient client,
                           HFHttpClient.RESPONSE_TYPE responseType, HFHttpClient httpClient) {

        // With a null client, an empty url or a null param, the constructor returns with every
        // field left null, and a later execute() returns null.
        if (TextUtils.isEmpty(url) || requestParam == null
                || client == null) {
            return;
        }

        this.url = url;
        this.method = requestParam.getType();
        this.requestParam = requestParam;
        this.responseType = responseType;
        this.okHttpClient = client;
        this.httpClient = httpClient;

        hasParams = false;
    }

    public HFSyncResponse execute() {
        // A null request means the URL or an empty upload was rejected, or the method matched no
        // case. In that case the caller gets null rather than an HFSyncResponse.
        currentRequest = buildRequest();
        if (currentRequest == null) {
            return null;
        }
        return executeRequest(currentRequest);
    }

    private Request buildRequest() {
        Request request = null;
        Request.Builder builder;
        try {
            // Request.Builder.url(String) throws IllegalArgumentException for text that is not a
            // parsable http or https URL. That case is stored in error and ends the build with a
            // null request.
            builder = new Request.Builder().url(url);
            if (builder == null) {
                return request;
            }
        } catch (IllegalArgumentException pe) {
            error = pe;
            return request;
        } catch (Exception e) {
            error = e;
            return request;
        }

        // Every branch applies the param's headers with builder.headers, which replaces any
        // headers already on the builder with the whole map. Headers.of also rejects illegal
        // header characters, and that exception is not caught here, so it leaves execute().
        switch (method) {
            case UPLOAD:
                ConcurrentHashMap<String, String> uploadHeaders = requestParam
                        .getHeaders();
                // 设置headers
                if (uploadHeaders != null) {
                    Headers headers = Headers.of(uploadHeaders);
                    builder.headers(headers);
                }
                // 多类型表单
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                // 普通参数
                ConcurrentHashMap<String, String> params = requestParam
                        .getParams();
                if (params != null) {
                    for (ConcurrentHashMap.Entry<String, String> entry : params
                            .entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Each plain parameter becomes a part with only a Content-Disposition
                        // header and no content type, because the media type passed is null. For
                        // example, key "id" and value "7" give the header form-data; name="id" and
                        // the body 7.
                        multipartBuilder = multipartBuilder.addPart(Headers.of(
                                        "Content-Disposition", "form-data; name=\"" + key + "\""),
                                RequestBody.create(null, value));
                    }
                }
                // 文件
                ConcurrentHashMap<String, File> uploadMap = requestParam
                        .getUploadFile();
                if (uploadMap != null) {
                    for (ConcurrentHashMap.Entry<String, File> entry : uploadMap
                            .entrySet()) {
                        String key = entry.getKey();
                        File file = entry.getValue();
                        // Only the file's own name, without its directory, goes into the part's
                        // filename.
                        String uploadFileName = file.getName();
                        FileNameMap fileNameMap = URLConnection
                                .getFileNameMap();
                        // The platform file name map guesses the MIME type from the extension, so
                        // "photo.png" gives image/png. Extensions it does not know fall back to
                        // application/octet-stream.
                        String uploadContentType = fileNameMap
                                .getContentTypeFor(uploadFileName);
                        if (uploadContentType == null) {
                            uploadContentType = "application/octet-stream";
                        }
                        // A file body is read only when OkHttp writes the request. A missing or
                        // unreadable file therefore fails during the call in executeRequest, not
                        // here.
                        multipartBuilder = multipartBuilder.addFormDataPart(
                                key, uploadFileName, RequestBody.create(
                                        MediaType.parse(uploadContentType),
                                        file));
                    }
                }
                // An upload is always a multipart POST. When both maps are null the parts list is
                // empty, and OkHttp's MultipartBody.Builder.build() throws IllegalStateException
                // for that, which is kept in error like a rejected URL.
                try {
                    request = builder
                            .post(multipartBuilder.build())
                            .build();
                } catch (IllegalStateException e) {
                    error = e;
                }
                break;
            case GET:
                ConcurrentHashMap<String, String> getParams = requestParam
                        .getParams();
                if (getParams != null) {
                    // This rewrites the url field itself, so a second build on this instance would
                    // append the parameters again.
                    url = HFUtils.getFullUrl(url, getParams);
                }
                ConcurrentHashMap<String, String> getHeaders = requestParam
                        .getHeaders();
                if (getHeaders != null) {
                    builder.headers(Headers.of(getHeaders));
                }
                // The GET branch is the only one that attaches the param's tag to the request.
                Object tag = requestParam.getTag();
                if (tag != null) {
                    builder.tag(tag);
                }
                // url() is called again because the field may now carry the query string. If the
                // extended URL fails to parse, this call throws outside the earlier try block.
                request = builder.url(url).get().build();
                break;
            case POST:
                RequestBody body = null;
                ConcurrentHashMap<String, String> headers = requestParam
                        .getHeaders();
                if (headers != null) {
                    Headers okheaders = Headers.of(headers);
                    builder.headers(okheaders);
                }
                String jsonString = requestParam.getJsonString();
                // A non-null JSON string wins, and the params map is then ignored for the body.
                if (jsonString != null) {
                    body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"), jsonString);
                } else {
                    FormBody.Builder postFormBuilder = new FormBody.Builder();
                    ConcurrentHashMap<String, String> postParams = requestParam
                            .getParams();
                    if (postParams != null) {
                        for (ConcurrentHashMap.Entry<String, String> entry : postParams
                                .entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            postFormBuilder = postFormBuilder.add(key, value);
                        }
                    }
                    // With no JSON and no parameters the form is empty and the request stays a
                    // POST.
                    body = postFormBuilder.build();
                }
                if (body == null) {
                    request = builder.build();
                } else {
                    request = builder.post(body).build();
                }
                break;
            // A download is built like a POST, with one difference. With no JSON and no parameters
            // its body stays null, so the request goes out as the builder's default GET.
            case DOWNLOD:
                RequestBody downbody = null;
                ConcurrentHashMap<String, String> downloadHeaders = requestParam
                        .getHeaders();
                if (downloadHeaders != null) {
                    Headers okheaders = Headers.of(downloadHeaders);
                    builder.headers(okheaders);
                }
                String downjsonString = requestParam.getJsonString();
                if (downjsonString != null) {
                    downbody = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"), downjsonString);
                } else {
                    FormBody.Builder postFormBuilder = new FormBody.Builder();
                    ConcurrentHashMap<String, String> downPostParams = requestParam
                            .getParams();
                    boolean downHasParams = false;
                    if (downPostParams != null) {
                        for (ConcurrentHashMap.Entry<String, String> entry : downPostParams
                                .entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            postFormBuilder = postFormBuilder.add(key, value);
                            // The flag records that at least one entry was added. An empty map
                            // therefore keeps the download a GET instead of posting an empty form.
                            downHasParams = true;
                        }
                    }
                    if (downHasParams) {
                        downbody = postFormBuilder.build();
                    }
                }
                if (downbody == null) {
                    request = builder.build();
                } else {
                    request = builder.post(downbody).build();
                }
                break;
        }

        // A method value that matches no case leaves request null, which execute() turns into a
        // null return.
        return request;
    }

    private HFSyncResponse executeRequest(Request request) {
        // The response object is created before the call. A send that fails still returns a
        // non-null HFSyncResponse, just with no status or content set.
        HFSyncResponse syncResponse = new HFSyncResponse();
        try {
            // The result field is reset here but never filled in, so callers read the content from
            // syncResponse.
            result = "";
            try {
                // This blocks until the response headers arrive. On Android, calling it on the
                // main thread throws NetworkOnMainThreadException, which the general Exception
                // branch stores in error.
                httpResponse = okHttpClient.newCall(request).execute();
            } catch (IllegalArgumentException pe) {
                error = pe;
                return syncResponse;
            } catch (Exception e) {
                error = e;
                return syncResponse;
            }
            if (httpResponse != null) {
                syncResponse.setStatusCode(httpResponse.code());
                ResponseBody responseBody = httpResponse.body();
                if (httpResponse.headers() != null) {
                    syncResponse.setHeaderMap(httpResponse.headers()
                            .toMultimap());
                }

                // isSuccessful holds for codes 200 to 299, so 204 counts as success and 304 does
                // not.
                if (httpResponse.isSuccessful()) {
                    syncResponse.setSuccess(httpResponse.isSuccessful());
                    // 正确返回
                    if (responseBody != null) {
                        if (responseType == HFHttpClient.RESPONSE_TYPE.STRING) {
                            // string() reads the whole body into memory and closes it, which
                            // releases the connection.
                            syncResponse.setContentByString(responseBody.string());
                        } else if (responseType == HFHttpClient.RESPONSE_TYPE.STREAM) {
                            // 流形式返回
                            syncResponse.setContentByStream(responseBody.byteStream());
                        }
                    }
                } else {
                    // 自定义异常
                    syncResponse.setSuccess(false);
                    // For non-2xx responses only the HTTP reason phrase is returned. The body is
                    // closed unread.
                    syncResponse.setContentByString(httpResponse.message());
                    if (responseBody != null) {
                        responseBody.close();
                    }
                }
            }
        } catch (IOException e) {
            // The call's own exceptions are caught by the inner block, so an IOException reaching
            // here comes from reading the body with string(). Its message is returned as the
            // content.
            error = e;
            syncResponse.setSuccess(false);
            syncResponse.setContentByString(e.getMessage());
        }

        return syncResponse;
    }
}
