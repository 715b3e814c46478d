/*
 * Shows a short toast through the application context, so no Activity is needed.
 */
package com.pingan.stock.pazqhappy.common.util;

import android.widget.Toast;

import com.pingan.stock.pazqhappy.application.HappyAppliction;

public class Tools {

    public static void showToast(String msg) {
        Toast.makeText(HappyAppliction.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
