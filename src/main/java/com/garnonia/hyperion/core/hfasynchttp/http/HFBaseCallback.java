package com.garnonia.hyperion.core.hfasynchttp.http;

import java.util.List;
import java.util.Map;

/**
 * Result contract for asynchronous requests; which thread calls it is decided by the request task.
 */
public abstract class HFBaseCallback {

    /**
     * 请求成功时执行
     * @param content 成功时返回内容
     * @param headers 请求头
     * @param statusCode
     */
	public abstract void onSuccess(String content, Map<String, List<String>> headers, int statusCode);

    /**
     * 请求失败时执行
     *
     * @param errorText 错误描述
     * @param headers 请求头
     * @param errorNo  请求错误码
     */
	public abstract void onFail(String errorText, Map<String, List<String>> headers, int errorNo);
}
