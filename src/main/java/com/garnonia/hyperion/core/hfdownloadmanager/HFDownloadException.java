/*
 * Checked exception that carries a numeric error code, which toString appends straight after the
 * standard exception text.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

public class HFDownloadException extends Exception {
    public int errorCode;

    public HFDownloadException(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + "ErrorCode " + this.errorCode;
    }
}
