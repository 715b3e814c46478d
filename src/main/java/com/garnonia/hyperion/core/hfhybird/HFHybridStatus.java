/*
 * Status codes that select which JavaScript HFWebView runs for an event.
 */
package com.garnonia.hyperion.core.hfhybird;

public class HFHybridStatus {
    public static final int STATUS_SUCCESS = 1001;
    public static final int STATUS_FAILED = 1002;
    public static final int STATUS_EXEC_COM = 1003;
}
