/*
 * Integer ids that tell HTTP requests apart.
 */
package com.pingan.stock.pazqhappy.common.consts;

public interface HttpId {

    /**
     * 请求分享短链
     */
    final static int GET_SHARE_SHORT_LINK = 1000;
}
