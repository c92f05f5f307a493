/*
 * Shows a download's progress in the status bar by polling a static value every half second on the
 * main thread. The first start begins the polling loop. Each tick posts a notification only when
 * the value has changed, and the loop stops the service once the value reaches 100.
 */
package com.braremex.plantprotection.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.braremex.plantprotection.R;
import com.braremex.plantprotection.RuleContentActivity;

/**
 * 后台下载: 下载本身在 RuleContentActivity 的线程里进行, 这里在通知栏显示它的进度
 * (RuleContentActivity.loading_process, 0..100), 到 100 时结束服务
 */
public class DownloadService extends Service {
	private static final int NOTIFICATION_ID = 1001;
	/** 刷新进度的间隔(毫秒) */
	private static final int INTERVAL = 500;

	private NotificationManager notificationManager;
	private Handler handler;
	/**
	 * -1 matches no real progress value, so the first tick always posts a notification.
	 */
	private int shownProcess = -1;

	private final Runnable updater = new Runnable() {
		public void run() {
			int process = RuleContentActivity.loading_process;
			if (process >= 100) {
				notificationManager.notify(NOTIFICATION_ID, builder().setContentText("下载完成")
						.setAutoCancel(true).build());
				// Stopping the service leads to onDestroy, which removes any pending tick.
				stopSelf();
				return;
			}
			if (process != shownProcess) {
				shownProcess = process;
				notificationManager.notify(NOTIFICATION_ID, builder()
						.setContentText("已为您下载了：" + process + "%")
						.setProgress(100, process, false).setOngoing(true).build());
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handler doubles as a started flag, so repeated starts don't create a second polling
		// loop.
		if (handler == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			handler = new Handler(Looper.getMainLooper());
			handler.post(updater);
		}
		// The system does not restart the service if it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeCallbacks(updater);
		}
		super.onDestroy();
	}

	private Notification.Builder builder() {
		return new Notification.Builder(this).setSmallIcon(R.drawable.logo)
				.setContentTitle("附件下载");
	}
}
