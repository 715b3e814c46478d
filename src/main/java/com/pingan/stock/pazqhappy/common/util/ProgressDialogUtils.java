/*
 * Shows one loading dialog at a time, held in a static field.
 */
package com.pingan.stock.pazqhappy.common.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pingan.stock.pazqhappy.R;

public class ProgressDialogUtils {

    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        // Any dialog still shown is dismissed first, so a second show replaces it rather than
        // leaving it open.
        dismiss();
        dialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
