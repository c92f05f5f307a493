/*
 * Checks for app updates and installs them. startCheckVersion first stores the installed version
 * in the "login" preferences. CheckAsyncTask then posts action=version to the server off the UI
 * thread. Back on the UI thread, it compares the first returned Version with the local one using
 * isNewer. When the server version is newer and the screen is still open, a dialog offers the
 * update. Accepting it starts DownloadAsyncTask, which saves the package in the plant folder on
 * external storage behind a progress dialog and then opens it in the system installer.
 */
package com.braremex.plantprotection.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.braremex.plantprotection.R;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 版本检查: 记下本机版本, 向服务器查询最新版本, 有新版本时提示下载安装
 */
public class VersionCheck {
	private static final int TIMEOUT = 10000;
	/**
	 * Used for the whole check and download: preferences, both dialogs, the failure toast and
	 * starting the installer.
	 */
	private Context mContext;

	/** 在界面的字段初始化时创建, 这时还不能使用 context, 只记下它 */
	public VersionCheck(Context context) {
		mContext = context;
	}

	/**
	 * 把本机版本("V" + versionName)存入 EntitySp.VERSION, 然后在后台向服务器查询新版本。在 UI 线程调用。
	 */
	public void startCheckVersion(int type) {
		String versionName = getVersionName();
		if (versionName != null) {
			SharedPreferences sp = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the stored version is in place before the network
			// check starts. When the version name can't be read, nothing is stored, but the check
			// still runs and later stops in onPostExecute.
			sp.edit().putString(EntitySp.VERSION, "V" + versionName).commit();
		}
		new CheckAsyncTask(versionName).execute("");
	}

	private String getVersionName() {
		try {
			// Any lookup failure gives null instead of throwing, and callers treat null as an
			// unknown version.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** 比较 "V1.10" 与 "1.9" 这样的版本号: server 较新时返回 true */
	static boolean isNewer(String server, String local) {
		// Everything except digits and dots is stripped before splitting, so a leading "V" is
		// ignored: "V1.10" becomes ["1","10"].
		String[] s = server.replaceAll("[^0-9.]", "").split("\\.");
		String[] l = local.replaceAll("[^0-9.]", "").split("\\.");
		// Segments are compared as numbers from left to right, and missing or empty ones count as
		// 0. "V1.10" against "1.9" gives 1=1, then 10>9, so true. "1.2" against "1.2.0" ends equal
		// and returns false.
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			int a = i < s.length && s[i].length() > 0 ? Integer.parseInt(s[i]) : 0;
			int b = i < l.length && l[i].length() > 0 ? Integer.parseInt(l[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	/** 界面已关闭时不再弹框 */
	private boolean canShowDialog() {
		// Non-Activity contexts are always allowed. An Activity that is finishing can no longer
		// host a dialog.
		return !(mContext instanceof Activity) || !((Activity) mContext).isFinishing();
	}

	/** 对话框用的 context: 标签页里的界面要用它所在的 TabActivity */
	private Context dialogContext() {
		// getParent() is non-null only for an Activity embedded in another one, such as a tab, and
		// the parent window is the one that shows the dialog.
		if (mContext instanceof Activity && ((Activity) mContext).getParent() != null) {
			return ((Activity) mContext).getParent();
		}
		return mContext;
	}

	private void showUpdateDialog(String version, String content, final String url) {
		new AlertDialog.Builder(dialogContext()).setTitle("发现新版本 " + version).setMessage(content)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The server's Url is relative and is appended to IMAGEPATH. The prompt is
						// dismissed first, so only the progress dialog stays on screen.
						new DownloadAsyncTask().execute(EntitySp.IMAGEPATH + url);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/** 向服务器查询最新版本(action version) */
	class CheckAsyncTask extends AsyncTask<String, Integer, String> {
		private String versionName;

		CheckAsyncTask(String versionName) {
			this.versionName = versionName;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "version"));
			// getPostResult blocks on the network, which is why it runs in doInBackground. It
			// returns a JSON string even when the request fails.
			String result = NetworkService.getPostResult("Admin", paramList);
			Log.i("msg", result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				// A failed request yields a result other than "success" and ends here without a
				// message. So does an unknown local version, since there is nothing to compare.
				if (!"success".equals(jo.getString("result")) || versionName == null) {
					return;
				}
				JSONArray array = jo.getJSONArray("data");
				// Only the first entry of data is used. An empty array throws and lands in the
				// catch below, like any malformed reply.
				JSONObject json = array.getJSONObject(0);
				String version = json.getString("Version");
				if (isNewer(version, versionName) && canShowDialog()) {
					// Content is optional and is empty when absent. Version and Url are required,
					// and a missing one throws into the catch.
					showUpdateDialog(version, json.optString("Content"), json.getString("Url"));
				}
			} catch (Exception e) {
				Log.i("msg", "版本检查失败: " + e);
			}
		}
	}

	/** 下载安装包到 <SD卡>/plant/ 并显示进度, 完成后打开安装界面 */
	class DownloadAsyncTask extends AsyncTask<String, Integer, File> {
		private ProgressBar progressBar;
		private AlertDialog dialog;

		@Override
		protected void onPreExecute() {
			// Built in onPreExecute, so it runs on the UI thread before the download starts. The
			// layout must contain update_progress.
			View view = LayoutInflater.from(dialogContext()).inflate(R.layout.softupdate_progress, null);
			progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
			dialog = new AlertDialog.Builder(dialogContext()).setTitle("正在更新").setView(view)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// cancel(true) sets isCancelled(), which the copy loop checks after
							// each read. The framework then calls onCancelled instead of
							// onPostExecute.
							cancel(true);
						}
					}).create();
			// Back does not close it, so it only ends through the cancel button or the end of the
			// download.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected File doInBackground(String... params) {
			String url = params[0];
			HttpURLConnection conn = null;
			try {
				File dir = new File(Environment.getExternalStorageDirectory() + "/plant/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The local name is the part of the URL after the last slash, so downloading the
				// same URL again overwrites the same file.
				File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// This is -1 when the server sends no length, and the progress bar then stays
				// unchanged.
				int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int count = 0;
				int len;
				while ((len = in.read(buffer)) != -1 && !isCancelled()) {
					out.write(buffer, 0, len);
					count += len;
					if (length > 0) {
						// The long multiply avoids int overflow. With length 40,000,000 and count
						// 30,000,000, count*100 is 3,000,000,000, which is above the int maximum,
						// while the long result gives 75.
						publishProgress((int) (count * 100L / length));
					}
				}
				out.close();
				in.close();
				// A cancelled run returns null even if the loop finished, so a partial file is
				// never offered for install.
				return isCancelled() ? null : file;
			} catch (Exception e) {
				// Any I/O or URL error becomes null, which onPostExecute reports as a failed
				// download.
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onCancelled(File file) {
			// Only closes the dialog; no toast is shown when the user cancels.
			dialog.dismiss();
		}

		@Override
		protected void onPostExecute(File file) {
			dialog.dismiss();
			if (file == null) {
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Required when starting an activity from a non-Activity context, which mContext may
			// be.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
