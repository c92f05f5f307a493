/*
 * Runs an IReceive fetch off the main thread and parses the reply on it. A "success" result goes
 * to postExecute; any other result, or text that cannot be parsed, shows a toast and then calls
 * postExecute with null.
 */
package com.caldebex.Data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * @ClassName: ReceiveAsyncTask
 * @Description: 从后台加载数据
 */
public class ReceiveAsyncTask extends AsyncTask<String, Integer, String> {
	Context myContext;
	IReceive myReceive;

	public ReceiveAsyncTask(Context context, IReceive receive) {
		myContext = context;
		myReceive = receive;
	}

	@Override
	protected String doInBackground(String... arg0) {
		return myReceive.getData();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			String resultStr = jo.getString("result");
			if ("success".equals(resultStr)) {
				// If postExecute itself throws, the catch shows an error toast and postExecute
				// runs again with null.
				myReceive.postExecute(jo);
				return;
			} else {
				// A 405 result is reported as a network timeout; every other non-success result is
				// reported as a submit error.
				if ("405".equals(resultStr)) {
					Toast.makeText(myContext, "网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(myContext, "提交出现异常", Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(myContext, "获取数据出错", Toast.LENGTH_SHORT).show();
		}
		myReceive.postExecute(null);
	}

}
