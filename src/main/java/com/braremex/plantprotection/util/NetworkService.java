/*
 * Sends form requests to the server through one blocking call. getPostResult creates a new HTTP
 * client for each call with 10-second limits, posts the parameters URL-encoded in UTF-8, and
 * returns the body of a 200 reply. Every other outcome returns the same fixed JSON, so callers
 * only need to check its result field.
 */
package com.braremex.plantprotection.util;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 向服务器提交表单(POST, UTF-8)并取回 JSON 结果
 */
public class NetworkService {
	/** 连接或读取超时(毫秒) */
	private static final int TIMEOUT = 10000;
	/** 服务器连不上、超时或出错时的结果, 各界面显示为"网络连接超时" */
	public static final String TIMEOUT_RESULT = "{\"result\":\"405\"}";

	/**
	 * 把 params 提交到 EntitySp.SERVER + url, 返回服务器的回复; 失败时返回 {"result":"405"}, 从不返回 null。
	 * 有网络操作, 只能在后台线程调用。
	 */
	public static String getPostResult(String url, List<NameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		try {
			HttpPost post = new HttpPost(EntitySp.SERVER + url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
				return EntityUtils.toString(entity, "UTF-8");
			}
			Log.i("msg", "服务器返回 " + response.getStatusLine());
		} catch (Exception e) {
			Log.i("msg", "网络请求失败: " + e);
		} finally {
			// Shutting down the per-call client releases its connections on every path, including
			// after a successful return.
			client.getConnectionManager().shutdown();
		}
		// Reached on a non-200 status, a missing entity or any exception.
		return TIMEOUT_RESULT;
	}
}
