package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.os.AsyncTask;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

/**
 * Cancels the task's call and every running or queued OkHttp call whose request tag equals the
 * param's tag, then optionally reports the cancel.
 */
public class CancelRequestTask extends AsyncTask<Void, Void, Boolean> {

    private String tag = CancelRequestTask.class.getSimpleName();
    private OkHttpClient client;
    private Call call;
    private HFBaseCallback callback;
    private HFRequestParam requestParam;
    private boolean reportCancel = false;

    public CancelRequestTask(OkHttpClient client, HFRequestParam requestParam, Call call, HFBaseCallback baseCallback, boolean reportCancel) {
        this.client = client;
        this.requestParam = requestParam;
        this.call = call;
        this.callback = baseCallback;
        this.reportCancel = reportCancel;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
       return cancelMatchingCalls();
    }

    protected Boolean cancelMatchingCalls() {
        // The task's own call: a call whose response is being read is no longer among the
        // dispatcher's calls.
        if (call != null) {
            call.cancel();
        }
        Object key = requestParam.getTag();
        if (key != null) {
            for (Call call : client.dispatcher().runningCalls()) {
                // Util.equal treats two null tags as equal, but the key is checked to be non-null
                // first.
                if (Util.equal(key, call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : client.dispatcher().queuedCalls()) {
                if (Util.equal(key, call.request().tag())) {
                    call.cancel();
                }
            }
        }
        // The result only reflects the constructor flag, not whether any call was actually
        // cancelled.
        return reportCancel;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // The cancel is reported as a failure with code 404.
            callback.onFail("cancel request", null, HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

}
