/*
 * Collects what one request carries: URL parameters, headers, a JSON string, files and byte arrays
 * to upload, a download target, a cancel tag and the request type. The add and set methods return
 * this so calls can be chained, and each map is created on its first add, so its getter returns
 * null until then. HFHttpClient writes the type, and a tag when missing, into the object when the
 * request is sent. getSortUrlParamString and toString turn the stored values into text.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HFRequestParam {
	
	/** 请求时的url参数 */
	private ConcurrentHashMap<String, String> params;
	/**
	 * Like params, created on the first addHeader call; a repeated name replaces the earlier
	 * value.
	 */
	private ConcurrentHashMap<String, String> headers;
	
	/** 请求时的json串 */
	private String jsonString;
	/** 上传文件 */
	private ConcurrentHashMap<String, File> uploadFile;
	
	/** 上传的字节数据 */
	private ConcurrentHashMap<String, byte[]> uploadByte;

	/**
	 * A single target file; a later addDownloadFile replaces it, while a null leaves it as it was.
	 */
	private File downloadFile;

	private Object tag;

	/** 请求类型 */
	private HFHttpClient.TYPE type;

	/**
	 * 向参数列表中添加附加信息
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public HFRequestParam addParams(String key, String value) {
		// An empty or null key is ignored; a null value is stored as an empty string, since
		// ConcurrentHashMap refuses null values.
		if (!TextUtils.isEmpty(key)) {
			if (value == null) {
				value = "";
			}
			if (params == null){
				params = new ConcurrentHashMap<String, String>();
			}
			// A repeated key replaces its earlier value.
			params.put(key, value);
		}
		return this;
	}

	public ConcurrentHashMap<String, String> getParams() {
		return params;
	}

	/**
	 * 添加json串数据
	 *
	 * @param json
	 * @return
	 */
	public HFRequestParam setJsonString(String json) {
		// A null leaves any earlier JSON string in place, so this method cannot clear it.
		if (json != null) {
			jsonString = json;
		}
		return this;
	}

	public String getJsonString() {
		return jsonString;
	}

	/**
	 * 添加下载文件
	 * 
	 * @param file
	 * @return
	 */
	public HFRequestParam addDownloadFile(File file) {
		if (file != null) {
			downloadFile = file;
		}
		return this;
	}

	public File getDownloadFile() {
		return downloadFile;
	}

	/**
	 * 向参数列表中添加上传文件
	 * 
	 * @param key
	 * @param file
	 * @return
	 */
	public HFRequestParam addUploadFile(String key, File file) {
		// Both key and file are needed; otherwise the call changes nothing.
		if (!TextUtils.isEmpty(key) && file != null) {
			if (uploadFile == null) {
				uploadFile = new ConcurrentHashMap<String, File>();
			}
			uploadFile.put(key, file);
		}
		return this;
	}

	public ConcurrentHashMap<String, File> getUploadFile() {
		return uploadFile;
	}

	/**
     * 添加上传的字节数据
     *
     * @param key
     *            request key
     * @param bytefile
     *            byte array
     * @return
     */
    public HFRequestParam addUploadByte(String key, byte[] bytefile) {
        // The array reference itself is stored, so later changes the caller makes to the array
        // show up here.
        if (!TextUtils.isEmpty(key) && bytefile != null) {
            if (uploadByte == null) {
                uploadByte = new ConcurrentHashMap<String, byte[]>();
            }
            uploadByte.put(key, bytefile);
        }
        return this;
    }

    public ConcurrentHashMap<String, byte[]> getUploadByte() {
        return uploadByte;
    }

	/**
	 * 添加请求头部
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public HFRequestParam addHeader(String name, String value) {
		if (!TextUtils.isEmpty(name)) {
			// A null value becomes an empty string for the same ConcurrentHashMap reason as in
			// addParams.
			if (value == null) {
				value = "";
			}
			if (headers == null) {
				headers = new ConcurrentHashMap<String, String>();
			}
			headers.put(name, value);
		}
		return this;
	}

	public ConcurrentHashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 添加请求标记，以便做请求取消操作
	 * 
	 * @param tag
	 * @return
	 */
	public HFRequestParam setTag(Object tag) {
		// Tags are compared with equals by cancelByTag; a null tag is replaced by a new object of
		// its own when the request is sent.
		this.tag = tag;
		return this;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Set by HFHttpClient on every request, replacing any earlier value.
	 */
	public HFRequestParam setType(HFHttpClient.TYPE type) {
		this.type = type;
		return this;
	}

	public HFHttpClient.TYPE getType() {
		return type;
	}

	public String getSortUrlParamString(boolean isUrlencode) {
		// Builds key=value pairs joined by &, with keys in natural String order so the same params
		// always give the same string; for example b=2 and a=1 give a=1&b=2.
		StringBuffer urlParamSb = new StringBuffer();
		if (null != params){
			List<String> keysList = new ArrayList<String>(params.size());
			keysList.addAll(params.keySet());
			Collections.sort(keysList);
			boolean first = true;
			for (String key : keysList) {
				String value = "";
				if (isUrlencode) {
					try {
						// With encoding on, only values are encoded, as UTF-8, so a space becomes
						// +; keys are used as stored.
						value = URLEncoder.encode(params.get(key), "utf-8");
					} catch (UnsupportedEncodingException e) {
						value = params.get(key);
					}
				} else {
					value = params.get(key);
				}
				
				// Pairs with an empty value are left out, including values added as null, which
				// addParams stored as empty; a=1 with an empty c gives just a=1, and the first
				// flag keeps a leading & off.
				if(value != null && !TextUtils.isEmpty(value)){
					if(!first){
						urlParamSb.append("&");	
					}
					urlParamSb.append(key);	
					urlParamSb.append("=");	
					urlParamSb.append(value);	
					first = false;
				}
			}
		}
		return urlParamSb.toString();
	}
	
	@Override
	public String toString() {
		// Only sections with content are appended, each starting with a comma, e.g.
		// HFRequestParam{,{urlParam = [a=1]},{ type = GET}.
		StringBuffer toString = new StringBuffer("HFRequestParam{");
		// url parameters
		String paramStr = formatMap(params, "urlParam");
		if (!TextUtils.isEmpty(paramStr)) {
			toString.append(paramStr);
		}
		// head parameters
		String headStr = formatMap(headers, "headParam");
		if (!TextUtils.isEmpty(headStr)) {
			toString.append(headStr);
		}
		// uploadFile paramters
		if (uploadFile != null) {
			// Upload files are shown by absolute path; byte uploads are not printed.
			Iterator<Map.Entry<String, File>> iterator = uploadFile.entrySet().iterator();
			StringBuffer uploadFileSb = new StringBuffer();
			uploadFileSb.append(",{uploadFile = [");
			boolean hasContent = false;
			while (iterator.hasNext()) {
				Map.Entry<String, File> entry = iterator.next();
				String key = entry.getKey();
				File entryFile = entry.getValue();
				uploadFileSb.append(key);
				uploadFileSb.append("=");
				uploadFileSb.append(entryFile.getAbsolutePath());
				if (iterator.hasNext()) {
					uploadFileSb.append(",");
				}
				hasContent = true;
			}
			uploadFileSb.append("]}");
			if (hasContent) {
				toString.append(uploadFileSb.toString());
			}
		}

		if (downloadFile != null) {
			toString.append(",{ downloadFile = ");
			toString.append(downloadFile);
			toString.append("}");
		}
		
		if (!TextUtils.isEmpty(jsonString)) {
			toString.append(",{ jsonString = ");
			toString.append(jsonString);
			toString.append("}");
		}
		
		if (tag != null) {
			toString.append(",{ tag = ");
			toString.append(tag.toString());
			toString.append("}");
		}
		
		if (type != null) {
			toString.append(",{ type = ");
			toString.append(type.toString());
			toString.append("}");
		}
		return toString.toString();
	}
	
	/**
	 * Returns null both for a null map and for an empty one, which toString then skips; entries
	 * appear in the map's iteration order, not sorted.
	 */
	private String formatMap(ConcurrentHashMap<String, String> map, String mapName) {
		StringBuffer formatSb = new StringBuffer();
		boolean hasContent = false;
		if (map != null) {
			Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
			formatSb.append(",{");
			formatSb.append(mapName);
			formatSb.append(" = [");
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				formatSb.append(key);
				formatSb.append("=");
				formatSb.append(value);
				if (iterator.hasNext()) {
					formatSb.append(",");
				}
				hasContent = true;
			}
			formatSb.append("]}");
		}
		return hasContent ? formatSb.toString() : null;
	}
}
