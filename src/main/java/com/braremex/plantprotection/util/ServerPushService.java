/*
 * Polls the server for new messages while the service runs, and raises a status-bar notification
 * for each reply that reports success. onStartCommand prepares a notification template and starts
 * one MessageThread. Every ten seconds that thread launches a LoadAsyncTask, which posts the
 * "message" action with the stored user id and role. On a "success" reply the task saves the
 * sender and the first content entry to the "login" preferences. It then notifies with an intent
 * that opens ChartActivity for that sender, reusing the template fields, so onStartCommand must
 * have run first.
 */
package com.braremex.plantprotection.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.braremex.plantprotection.R;
import com.braremex.plantprotection.ui.ChartActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServerPushService extends Service {
	/**
	 * MessageThread checks this before every poll, and keeps polling until something sets it to
	 * false.
	 */
	public static boolean isRunning = true; // 服务是否运行标志

	private MessageThread messageThread = null;
	private Intent messageIntent = null; // 通知栏消息
	private PendingIntent messagePendingIntent = null; // 通知栏消息

	/**
	 * Every notification uses this one id, so a new message replaces the previous notification
	 * instead of adding another.
	 */
	private int messageNotificationID = 1000; // 通知栏消息
	private Notification messageNotification = null; // 通知栏消息
	private NotificationManager messageNotificationManager = null; // 通知栏消息
	SharedPreferences sp;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 服务启动
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// 初始化消息通知
		messageNotification = new Notification(); // 通知栏消息
		messageNotification.icon = R.drawable.logo;
		messageNotification.tickerText = "新消息";
		messageNotification.sound = Uri.parse("android.resource://"
				+ this.getPackageName() + "/" + R.raw.office);
		messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
		messageNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 开启消息服务线程: 只开一个, 再次启动时不另开 (已结束的才重开)
		if (messageThread == null || !messageThread.isAlive()) {
			messageThread = new MessageThread();
			messageThread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// 销毁
	public void onDestroy() {
		// 移除后台服务，并杀死本程序
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

		super.onDestroy();
	}

	// 获取接口信息
	public String getServerMessage() {
		// Starts one poll without waiting for it, so the returned "yes" only means the task was
		// launched, not that a message arrived.
		String msg = "no";

		// 获取信息
		LoadAsyncTask myTask1 = new LoadAsyncTask(ServerPushService.this);
		myTask1.execute("");

		msg = "yes";

		return msg;
	}

	/**
	 * @ClassName: LoadAsyncTask
	 * @Description: 从后台加载数据
	 */
	class LoadAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;

		public LoadAsyncTask(Context context) {
			this.myContext = context;
		}

		@Override
		protected String doInBackground(String... arg0) {
			String resultData = null;
			try {
				// Any failure of the request yields null, which onPostExecute then fails to parse
				// and silently ignores.
				resultData = InitLoadData();
			} catch (Exception err) {
			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("----------------" + result);
			try {
				// If the reply is not JSON or its result is not "success", nothing is shown; only
				// the first element of "data" and of "content" is used.
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					JSONObject json = jo.optJSONArray("data").optJSONObject(0);
					// Profession loses one trailing comma, so "a,b," becomes "a,b"; if the id
					// string does not parse as an int, the whole reply is dropped by the catch
					// below.
					messageIntent = new Intent(ServerPushService.this,
							ChartActivity.class);
					// 点通知打开与发信人的对话: 带上对话界面读取的发信人信息
					messageIntent.putExtra("id", Integer.parseInt(json.getString("id"))).putExtra("name", json.getString("Name"))
							.putExtra("image", json.getString("Photo")).putExtra("type", json.getString("Profession").replaceAll(",$", ""))
							.putExtra("phone", json.getString("Tel")).putExtra("profile", json.getString("Profile"));
					// Stores the sender object and the first content object as JSON text under the
					// EntitySp keys; commit writes them before the notification is built.
					sp = ServerPushService.this.getSharedPreferences("login",
							MODE_PRIVATE);
					SharedPreferences.Editor e = sp.edit();
					e.putString(EntitySp.USERMESSAGE, json.toString());
					e.putString(EntitySp.CONTENTMESSAGE, jo.optJSONArray(
							"content").optJSONObject(0).toString());
					System.out
							.println("-------------------message=" + json.toString());
					e.commit();
					// 更新已有的 PendingIntent 的附加信息, 否则点新通知仍打开第一个发信人
					messagePendingIntent = PendingIntent.getActivity(
							ServerPushService.this, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// The icon, ticker, sound and vibration come from the template set up in
					// onStartCommand; the content text names the sender.
					messageNotification = new Notification.Builder(ServerPushService.this)
							.setSmallIcon(messageNotification.icon).setTicker(messageNotification.tickerText)
							.setSound(messageNotification.sound).setDefaults(messageNotification.defaults)
							.setContentTitle("您有新消息!")
							.setContentText(json.getString("Name") + "发来新消息,点进去查看详情")
							.setContentIntent(messagePendingIntent).build();
					messageNotificationManager.notify(messageNotificationID,
							messageNotification);
				}
			} catch (Exception e) {
				System.out.print(e);

			}
		}

		/**
		 * @Title: InitLoadData
		 * @Description: 初始化获取数据
		 */
		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();// 封装请求服务器参数
			paramList.add(new BasicNameValuePair("action", "message"));
			SharedPreferences sp = myContext.getSharedPreferences("login",
					MODE_PRIVATE);
			// userId falls back to 0 when none is stored; role is "2" when a non-empty NAME is
			// stored, otherwise "1".
			paramList.add(new BasicNameValuePair("userId", sp.getInt(
					EntitySp.USERID, 0) + ""));
			if (sp.getString(EntitySp.NAME, "") != null
					&& !"".equals(sp.getString(EntitySp.NAME, ""))) {
				paramList.add(new BasicNameValuePair("role", "2"));
			} else {
				paramList.add(new BasicNameValuePair("role", "1"));
			}
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}
	}

	// 获取服务器消息――子线程
	class MessageThread extends Thread {
		/**
		 * Sleeps ten seconds before each poll, so the first request goes out ten seconds after
		 * start; exceptions are printed and the loop carries on.
		 */
		public void run() {

			while (ServerPushService.isRunning) {
				try {
					Thread.sleep(10000);

					// 获取信息
					LoadAsyncTask myTask1 = new LoadAsyncTask(
							ServerPushService.this);
					myTask1.execute("");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

}
