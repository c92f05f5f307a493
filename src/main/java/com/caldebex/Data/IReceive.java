/*
 * Callbacks through which ReceiveAsyncTask fetches raw text and delivers parsed JSON.
 */
package com.caldebex.Data;

import org.json.JSONObject;

public interface IReceive {
	String getData();
	void sendMsg(int total);
	void postExecute(JSONObject jsonObject);
}
