/*
 * Action name strings: native title, share module, loading show and hide, and navigation info.
 */
package com.pingan.stock.pazqhappy.common.consts;

public interface ActionConsts {

    static final String SHOW_NATIVE_TITLE = "showNativeTitle";

    static final String SHARE = "shareModule";

    static final String SHOWLOADING = "showLoading";

    static final String HIDELOADING = "hideLoading";

    static final String NAVI_INFO = "navigationInfo";
}
