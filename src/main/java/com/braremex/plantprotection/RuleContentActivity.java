/*
 * Shows one policy item and lets the user download its attachment. onCreate reads the "id" extra
 * and starts MyAsyncTask, which posts action getPolicy with that id. On success it fills the
 * title, time, publisher and content views and stores the attachment path in fujian and its
 * display name in attachment_name. Tapping the attachment button checks the network, asks for
 * confirmation, picks a file name under the plant folder of external storage that does not
 * collide, and posts to BroadcastHandler. Its Beginning shows a progress dialog and runs loadFile
 * on a worker thread; loadFile reports through sendMsg to hand on the main thread, which updates
 * progress, opens the finished file or shows an error.
 */
package com.braremex.plantprotection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.DownloadService;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *行业动态显示界面
 * 
 */
public class RuleContentActivity extends Activity implements View.OnClickListener {
	private LinearLayout firstBtn;
	private TextView last;
	private TextView ruletitle, ruletime, ruleperson, rulecontent, tv;
	private Button attachment;
	private ProgressBar pb;
	/**
	 * Progress dialog created in Beginning; hand dismisses it once progress passes 99.
	 */
	Dialog dialog2;
	int which_item;
	/**
	 * Item id taken from the intent extras and sent with the getPolicy request.
	 */
	private String id = "";
	/**
	 * Server path of the attachment, from "Pic"; an empty value hides the button. It supplies both
	 * the local file name and the download URL suffix.
	 */
	private String fujian = "";
	private String attachment_name = "";
	/**
	 * Set in the confirm handler before the download starts; loadFile writes to it and hand opens
	 * it, so it must be assigned first.
	 */
	private File infoFile;// SD存的文件。
	/**
	 * Last reported download percentage; static, so it is shared by all instances and readable
	 * without one.
	 */
	public static int loading_process;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule_content);
		TextView center = (TextView) this.findViewById(R.id.center);
		center.setText("详细信息");
		last = (TextView) this.findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) this.findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		findId();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		bundle.getString("title");
		id = bundle.getString("id");
		
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
	}

	/**
	 * Must run after setContentView; the attachment button's clicks are routed to onClick.
	 */
	public void findId() {
		ruletitle = (TextView) this.findViewById(R.id.ruletitle);
		ruletime = (TextView) this.findViewById(R.id.ruletime);
		ruleperson = (TextView) this.findViewById(R.id.ruleperson);
		rulecontent = (TextView) this.findViewById(R.id.rulecontent);
		attachment = (Button) this.findViewById(R.id.rulefujian);
		attachment.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			this.finish();
			break;
		case R.id.rulefujian:
			//点击附件后提示用户是否下载
			boolean networkState = NetworkDetector.detect(this);
			if(!networkState){
				Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The choice list holds a single entry, the attachment's display name, preselected at
			// index 0.
			final String[] path = { attachment_name };
			new AlertDialog.Builder(this)
					.setIcon(
							android.R.drawable.ic_dialog_info)
					.setTitle("请选择附件下载")
					.setSingleChoiceItems(path, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									which_item = which;

								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Log.i("msg","下载响应");
									// mkdir creates only the last path level, under the external
									// storage root.
									File dir = new File(Environment.getExternalStorageDirectory()+ "/plant/");
									if (!dir.exists()) {
										dir.mkdir();
									}
									//获取plant文件夹实例
									String pp=Environment.getExternalStorageDirectory()+ "/plant";
									
									//获取plant文件下的多个文件
									File file_list=new File(pp);
									File [] files=file_list.listFiles();
									// Keeps the text after the last slash, e.g. "upload/a.doc"
									// gives "a.doc".
									String name=fujian.substring(fujian.lastIndexOf("/")+1);//获取文件名
									//重名时在文件名后追加序号，并从头重新比较
									String name_s=name;
									int num=1;
									// 外部存储不可用时listFiles为null, 由下面的挂载检查提示
									for(int i=0;files!=null&&i<files.length;i++){
										String file_name=files[i].getName();
										if(file_name.equals(name)){
											
											// Inserts "(num)" before the first dot, e.g. "a.doc"
											// becomes "a(1).doc" and then "a(2).doc"; with
											// "a.b.doc" it yields "a(1).b.doc".
											name=name_s.substring(0,name_s.indexOf("."))+"("+num+")"+"."+name_s.substring(name_s.indexOf(".")+1);
											num=num+1;
											// Setting i to -1 restarts the scan from index 0 after
											// the increment, since the new name may match a file
											// seen earlier. Example: with a.doc and a(1).doc
											// present, the scan ends at a(2).doc.
											i=-1;
										}
									}
									// The mount check comes after the listing; when storage is not
									// mounted only the error toast is shown and nothing downloads.
									if (Environment
											.getExternalStorageState().equals(
													Environment.MEDIA_MOUNTED)) {
										infoFile = new File(Environment
												.getExternalStorageDirectory()
												+ "/plant/"
												+ name);
										//判断SD卡的状态
										Log.i("msg", "进入下载");
										Log.i("msg", name);
										// The thread only posts a message; because
										// BroadcastHandler was created on the main thread,
										// Beginning runs there.
										new Thread() {//开起来进行，下载，再次开起的进程。
											public void run() {
												Message msg = BroadcastHandler
														.obtainMessage();//这里必须是主线程的东西//可以创建一个message对象，那个可以绑定这主线程。
												BroadcastHandler
														.sendMessage(msg);
											}
										}.start();
									} else {
										Toast.makeText(
												RuleContentActivity.this,
												"SD卡错误", Toast.LENGTH_LONG)
												.show();
									}
								}
							}).setNegativeButton("取消", null).show();
			break;
		}
	}
	/**
	 * Created as a field during construction on the main thread, so it handles messages on the
	 * main looper.
	 */
	private Handler BroadcastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Beginning();//开始下载。
		}
	};

	/**
	 * Assigns pb and tv before starting the download thread, so hand's progress updates find them.
	 * The "后台下载" button only dismisses the dialog and starts DownloadService, while loadFile keeps
	 * running.
	 */
	public void Beginning() {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(
				RuleContentActivity.this).inflate(R.layout.layout_loadapk, null);
		pb = (ProgressBar) ll.findViewById(R.id.down_pb);
		tv = (TextView) ll.findViewById(R.id.tv);
		dialog2 = new AlertDialog.Builder(RuleContentActivity.this).setTitle(
				"下载进度提示").setView(ll).setNegativeButton("后台下载",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 启动加载服务
						Intent intent = new Intent(RuleContentActivity.this,
								DownloadService.class);
						startService(intent);

					}
				}).show();
		new Thread() {
			public void run() {
				// The download URL is EntitySp.IMAGEPATH followed by the server path in fujian.
				loadFile(EntitySp.IMAGEPATH + fujian);
			}
		}.start();
	}

	@SuppressWarnings("resource")
	public void loadFile(String URL) {
		FileOutputStream fileOutputStream = null;
		InputStream inputStream;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			float length = entity.getContentLength();
			inputStream = entity.getContent();
			if (inputStream != null) {
				fileOutputStream = new FileOutputStream(infoFile);
				byte b[] = new byte[1024];
				float count = 0;
				int j = 0;
				while ((j = inputStream.read(b)) != -1) {
					fileOutputStream.write(b, 0, j);
					count += j;
					// 刷新画面的进度
					sendMsg(1, (int) (count * 100 / length));
				}
			}
			// Success is reported once the read loop ends, before the stream is flushed and
			// closed.
			sendMsg(2, 0);
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}

		} catch (Exception e) {
			// Any failure in the request, read or write is reported as flag -1.
			sendMsg(-1, 0);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					pb.setProgress(msg.arg1);
					loading_process = msg.arg1;
					tv.setText("已为您下载了：" + loading_process + "%");
					// The progress dialog closes once the percentage reaches 100.
					if (loading_process > 99) {
						if (dialog2 != null) {
							dialog2.dismiss();
						}
					}
					break;
				case 2:
					Toast.makeText(RuleContentActivity.this, "下载成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String end = infoFile.getAbsolutePath().substring(
							infoFile.getAbsolutePath().lastIndexOf("."));
					String type = "*/*";
					if (".3gp".equalsIgnoreCase(end)) {
						type = "video/3gpp";
					} else if (".apk".equalsIgnoreCase(end)) {
						type = "application/vnd.android.package-archive";
					} else if (".avi".equalsIgnoreCase(end)) {
						type = "video/x-msvideo";
					} else if (".bmp".equalsIgnoreCase(end)) {
						type = "image/bmp";
					} else if (".doc".equalsIgnoreCase(end)) {
						type = "application/msword";
					} else if (".docx".equalsIgnoreCase(end)) {
						type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
					} else if (".gif".equalsIgnoreCase(end)) {
						type = "image/gif";
					} else if (".html".equalsIgnoreCase(end)) {
						type = "text/html";
					} else if (".htm".equalsIgnoreCase(end)) {
						type = "text/html";
					} else if (".jpg".equalsIgnoreCase(end)) {
						type = "image/jpeg";
					} else if (".mp3".equalsIgnoreCase(end)) {
						type = "audio/x-mpeg";
					} else if (".mp4".equalsIgnoreCase(end)) {
						type = "video/mp4";
					} else if (".ppt".equalsIgnoreCase(end)) {
						type = "application/vnd.ms-powerpoint";
					} else if (".zip".equalsIgnoreCase(end)) {
						type = "application/x-zip-compressed";
					} else if (".txt".equalsIgnoreCase(end)) {
						type = "text/plain";
					} else if (".pdf".equalsIgnoreCase(end)) {
						type = "application/pdf";
					}
					intent.setDataAndType(Uri.fromFile(infoFile), type);
					startActivity(intent);
					break;
				case -1:
					String p = msg.getData().getString("error");
					Toast.makeText(RuleContentActivity.this, p,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Packs the flag into what and the value into arg1 and queues the message for hand; this is
	 * how the worker thread reaches the UI.
	 */
	private void sendMsg(int flag, int c) {

		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = c;
		hand.sendMessage(msg);
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	protected Boolean isexist() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true; // 存在
		} else {
			return false;
		}
	}

	/**
	 * A back key press finishes the activity and consumes the event; all other keys go to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				this.finish();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loads the item details; the dialog is shown from the constructor, so the task must be
	 * created on the UI thread.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(RuleContentActivity.this, "", "正在获取数据,请稍等 …",
					true, true);
			//设置等待框不可取消
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;			
			try {
				resultData =InitData();
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			return resultData;
		}
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try{
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				
				if("success".equals(resultStr)){
					JSONArray array = jo.optJSONArray("data");
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						ruletitle.setText(json.getString("Title"));
						ruletime.setText("发布时间:" + json.getString("UpdateTime"));						
						ruleperson.setText("发布人:" + json.getString("Name"));
						rulecontent.setText(json.getString("Detail"));
						fujian = json.getString("Pic");
						attachment_name = json.getString("PicName");		
					}
					
					// The button is hidden when Pic is null, empty or only whitespace.
					if ((fujian == null) || "".equals(fujian.trim())) {
						attachment.setVisibility(View.GONE);
					}else{
						attachment.setVisibility(View.VISIBLE);
					}
					
				}else if("405".equals(resultStr)){
					// "405" is shown as a timeout toast; any other non-success result shows the
					// no-data toast.
					Toast.makeText(RuleContentActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RuleContentActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				System.out.print(ex);
				Toast.makeText(RuleContentActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// This dismissal runs on every path, so the loading dialog always closes.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}		
		
		/**
		 * Posts action=getPolicy with the item id to the "Admin" endpoint and returns the raw
		 * response.
		 */
		protected String InitData(){
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();		
			paramList.add(new BasicNameValuePair("action", "getPolicy"));	
			paramList.add(new BasicNameValuePair("id", id));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}
}
