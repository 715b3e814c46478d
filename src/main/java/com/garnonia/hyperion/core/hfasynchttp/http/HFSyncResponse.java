/*
 * Plain mutable holder for a synchronous HTTP result: the body as a stream or as a string, the
 * status code, a success flag, the response type and the header map. Nothing here links the
 * fields, so success is not derived from statusCode and either content field may be unset.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HFSyncResponse {
    private InputStream contentByStream;
    private boolean success;
    private String contentByString;
    private int statusCode;
    private HFHttpClient.RESPONSE_TYPE syncType;
    /**
     * The setter stores the map it receives and the getter returns that same instance; each header
     * name maps to a list of its values.
     */
    private Map<String, List<String>> headerMap;

    public InputStream getContentByStream() {
        return contentByStream;
    }

    public void setContentByStream(InputStream contentByStream) {
        this.contentByStream = contentByStream;
    }

    public String getContentByString() {
        return contentByString;
    }

    public void setContentByString(String contentByString) {
        this.contentByString = contentByString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public HFHttpClient.RESPONSE_TYPE getSyncType() {
        return syncType;
    }

    public void setSyncType(HFHttpClient.RESPONSE_TYPE syncType) {
        this.syncType = syncType;
    }

    public Map<String, List<String>> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, List<String>> headerMap) {
        this.headerMap = headerMap;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

}
