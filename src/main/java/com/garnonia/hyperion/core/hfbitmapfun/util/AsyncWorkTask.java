package com.garnonia.hyperion.core.hfbitmapfun.util;

import android.os.AsyncTask;

/**
 * The task type of the image loader: the parameters and the result are plain objects.
 */
public abstract class AsyncWorkTask extends AsyncTask<Object, Void, Object> {
}
