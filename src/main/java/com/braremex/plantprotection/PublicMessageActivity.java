/*
 * Lets a signed-in user publish a buy or sell message, optionally with one photo from the gallery,
 * and sends it to the server. onCreate wires the views and pre-fills the phone number from the
 * "login" preferences. The spinner listener keeps the chosen label in type, and onActivityResult
 * stores the picked file path in picturePath. On submit, once title and content are non-blank,
 * picturePath decides the route. With a path, a worker thread uploads the form and file through
 * UploadImage and reports back through mHandler. Without one, MyAsyncTask posts the plain fields
 * through NetworkService, and either route closes the screen on success.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.UploadImage;
import com.braremex.plantprotection.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 发布平台留言
 */
public class PublicMessageActivity extends Activity implements View.OnClickListener {
	/**
	 * The activity itself, used as the context for the spinner adapter and for toasts.
	 */
	private Context context = this;
	private TextView last;
	private LinearLayout firstBtn;
	private Spinner message_type;// 类型
	private String type;
	private String types[];
	private EditText messageContent;
	private EditText message_tel, message_title;// 输入联系手机 标题
	private Button submit_message;
	private TextView text;// 添加图片或更换图片文字
	/**
	 * Field values for the image upload, rebuilt on every image submit and read by the upload
	 * thread.
	 */
	private Map<String, String> formValues;
	private RelativeLayout layout;// 添加图片布局
	private ImageView carme;// 照相机
	private ImageView messageImageSrc;// 照片位置
	/**
	 * Request code that ties the gallery pick started in onClick to the check in onActivityResult.
	 */
	private final int RESULT_LOAD_IMAGE = 0;
	/**
	 * Empty means no image is picked, and any non-empty path selects the multipart upload on
	 * submit.
	 */
	private String picturePath = "";
	private SharedPreferences sp;// 获取用户关键信息id
	/**
	 * Written by the upload thread and read in mHandler on the main thread after
	 * sendEmptyMessage(0), so it must be set before that message is sent.
	 */
	private boolean resultReply = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicmessage_activity);
		// Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.center)).setText("发布信息");
		last = (TextView) findViewById(R.id.last);
		last.setText("取消");
		last.setBackgroundResource(0);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		message_type = (Spinner) findViewById(R.id.message_type);
		// The array order matches the spinner positions, so MyOnItemSelectedListener can index it
		// directly by position.
		types = new String[] { "求购", "出售" };
		ArrayAdapter<String> message_type_adapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
				types);
		message_type_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		message_type.setAdapter(message_type_adapter);
		message_type.setOnItemSelectedListener(new MyOnItemSelectedListener());
		messageContent = (EditText) findViewById(R.id.messageContent);
		message_tel = (EditText) findViewById(R.id.message_tel);
		// Pre-fills the contact phone with the stored phone, or leaves it empty if none is stored.
		message_tel.setText(sp.getString(EntitySp.PHONE, ""));
		message_title = (EditText) findViewById(R.id.message_title);
		messageImageSrc = (ImageView) findViewById(R.id.messageImageSrc);
		submit_message = (Button) findViewById(R.id.submit_message);
		submit_message.setOnClickListener(this);
		text = (TextView) findViewById(R.id.text);
		layout = (RelativeLayout) findViewById(R.id.layout);
		layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back area closes the screen without sending anything.
		case R.id.fore:
			finish();
			break;
		// Cancel clears title, content, the preview and the picked picture, but keeps the phone
		// number and the selected type.
		case R.id.last:// 取消
			message_title.setText("");
			messageContent.setText("");
			messageImageSrc.setVisibility(View.GONE);
			picturePath = "";
			text.setText("添加图片");
			Toast.makeText(context, "已取消", Toast.LENGTH_SHORT).show();
			break;
		case R.id.layout:// 添加或更换图片
			// ACTION_PICK on the external images URI opens an image picker, and the choice returns
			// to onActivityResult under RESULT_LOAD_IMAGE.
			final Intent i = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
			break;
		case R.id.submit_message:// 提交
			// The title is checked before the content, so a blank or whitespace-only title shows
			// the title toast even when the content is also empty.
			if (message_title.getText() != null
					&& !"".equals(message_title.getText().toString().trim())
					) {
				if(messageContent.getText() != null && !"".equals(messageContent.getText().toString().trim())){
					getWindow().setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Two submit paths. With a picked image the form goes as a multipart upload
					// through UploadImage with action "publishMessage". Without one, MyAsyncTask
					// posts plain fields with action "publishPlatMessage". picturePath starts as
					// "", is set in onActivityResult and cleared again by Cancel.
					if (null != picturePath && !"".equals(picturePath)) {
						formValues = new HashMap<String, String>();
						// userId falls back to 1 when nothing is stored under EntitySp.USERID.
						formValues.put("userId", sp.getInt(EntitySp.USERID, 1) + "");
						formValues.put("phone", message_tel.getText().toString());
						formValues.put("content", messageContent.getText()
								.toString());
						formValues
								.put("title", message_title.getText().toString());
						formValues.put("type", type);
						// Device local time, formatted as year-month-day hour:minute:second.
						formValues.put("time",
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						formValues.put("action", "publishMessage");
						// The last argument makes this dialog cancelable, so the user can close it
						// with back while the upload keeps running.
						final ProgressDialog dialog = ProgressDialog.show(this, "",
								"正在提交数据,请稍等 …", true, true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// A one-second pause before the upload, which keeps the dialog
									// visible for at least that long.
									Thread.sleep(1000);
									// The file at picturePath goes under the form field name
									// "file" together with formValues, and the returned boolean
									// decides both the toast and whether the screen closes.
									resultReply = UploadImage.uploadFile(
											picturePath, formValues,
											"file",PublicMessageActivity.this);
									if (dialog != null) {
										if (dialog.isShowing()) {
											dialog.dismiss();
										}
									}
									// The toast goes through mHandler because this runs on a
									// worker thread, and the Handler was created on the main
									// thread with the activity.
									mHandler.sendEmptyMessage(0);
									if(resultReply){
										finish();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						// Without an image, the submit goes through MyAsyncTask, whose constructor
						// already shows the progress dialog.
						MyAsyncTask myTask = new MyAsyncTask(this);
						myTask.execute("");
					}
				}else{
					Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Handles only what == 0 from the upload thread and shows a success or failure toast from
	 * resultReply. Other codes are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!resultReply) {
					Toast.makeText(PublicMessageActivity.this, "发布失败!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PublicMessageActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Stores the selected label in type, which both submit routes send as the "type" field.
	 */
	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			type = types[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a different request code leaves picturePath and the preview
		// unchanged.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// The first row holds the picked image's file path in the DATA column.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);
			cursor.close();
			messageImageSrc.setVisibility(View.VISIBLE);
			// The preview is decoded from the bytes Utils.decodeBitmap returns. Clearing text
			// removes the add-picture label once a preview is shown.
			messageImageSrc.setImageBitmap(BitmapFactory.decodeByteArray(
					Utils.decodeBitmap(picturePath), 0, Utils.decodeBitmap(
							picturePath).length));
			text.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key press closes the screen and returns true, so the event is consumed. Every
		// other key goes to the default handling.
		boolean b = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;

	}

	/**
	 * Posts the text-only message. The constructor shows the progress dialog, and onPostExecute
	 * turns the server reply into a toast and closes the screen on success.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(PublicMessageActivity.this, "",
					"正在提交数据,请稍等 …", true, true);
			// Overrides the cancelable flag passed to show, so back cannot close this dialog while
			// the request runs.
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception from InitData or the sleep is swallowed, leaving resultData null when
			// the request itself fails.
			String resultData = null;
			try {
				resultData = InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				// A null or non-JSON result throws here and falls into the catch, which shows the
				// network-unstable toast.
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					Toast.makeText(PublicMessageActivity.this, "发布成功!",
							Toast.LENGTH_SHORT).show();
					finish();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(PublicMessageActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PublicMessageActivity.this, "发布失败",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(PublicMessageActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
			// Runs on every outcome, and the isShowing check prevents a second dismiss after the
			// catch.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		/**
		 * Builds the "publishPlatMessage" request from the current field values and posts it to
		 * "Admin" through NetworkService.getPostResult. The reply string is logged and handed back
		 * to onPostExecute.
		 */
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action",
					"publishPlatMessage"));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1) + ""));
			paramList.add(new BasicNameValuePair("phone", message_tel.getText()
					.toString()));
			paramList.add(new BasicNameValuePair("content", messageContent
					.getText().toString()));
			paramList.add(new BasicNameValuePair("title", message_title
					.getText().toString()));
			paramList.add(new BasicNameValuePair("type", type));
			paramList.add(new BasicNameValuePair("time",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}
	}
}
