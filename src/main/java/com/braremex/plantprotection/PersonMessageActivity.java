/*
 * Shows the signed-in user's profile and lets them replace their avatar. On create it empties the
 * cached balance and runs MyAsyncTask, which posts the user id to the server off the main thread.
 * On success every returned field is written into the "login" SharedPreferences, and the views are
 * then filled from those preferences rather than from the JSON. The avatar button is wired only
 * after a successful load; it leads to a gallery pick, then a square crop, then an upload on a
 * worker thread. The worker stores its outcome in the shared result field and signals mHandler,
 * which reports the outcome and redraws the avatar on the main thread.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.PictureActivityUtil;
import com.braremex.plantprotection.util.UploadImage;
import com.braremex.plantprotection.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PersonMessageActivity extends Activity implements View.OnClickListener{

	private TextView last;
	private LinearLayout firstBtn;
	
	/**
	 * Preferences file "login", shared with the rest of the app through the EntitySp keys; it is
	 * read both to build requests and to fill the views.
	 */
	private SharedPreferences sp;
	/**上传图片相关**/
	private Button head_upload ;
	private Map<String,String> formValues;
	/**
	 * Request code for the gallery pick; the crop step uses the literal code 9.
	 */
	private final int RESULT_LOAD_IMAGE = 0;
	private ImageView sortlistitem_img;
	/**
	 * Path of the last cropped image. It is set before the upload thread starts and read again by
	 * mHandler once the upload ends.
	 */
	private String picturePath = "";
	private TextView personal_name;
	private TextView personal_phone;
	private TextView personal_addr;
	private TextView personal_money;
	private TextView personal_level;
	private TextView personal_type;
	private TextView personal_idCard;
	private TextView personal_shop;
	private TextView personal_bbs;
	private TextView personal_area;
	private ImageView level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity);
		TextView center=(TextView) this.findViewById(R.id.center);
		center.setText("用户信息");
		last=(TextView)findViewById(R.id.last);
		last.setBackgroundResource(0);
		last.setText("修改");
		last.setOnClickListener(this);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		sp=getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		// The cached balance is blanked before the fetch and only refilled when the fetch
		// succeeds.
		editor.putString(EntitySp.BALANCE, "");
		editor.commit();
		MyAsyncTask aysncTask=new MyAsyncTask(PersonMessageActivity.this);
		aysncTask.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.last:
			// Finishing here drops this screen from the back stack, so leaving the edit screen
			// does not return to it.
			Intent intent = new Intent(PersonMessageActivity.this,UpdatePersonActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.fore:
			finish();
			break;
		// Reachable only after a successful profile load, because that is where head_upload gets
		// its listener.
		case R.id.head_upload:
			//选择图片
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the picked image to the system crop action, asking for a 1:1 crop scaled to 200x200
	 * with the bitmap returned in the result. The reply arrives in onActivityResult under request
	 * code 9.
	 */
	private void startPhotoZoom(Uri uri) {
		 Intent intent = new Intent("com.android.camera.action.CROP");  
		    intent.setDataAndType(uri, "image/*");  
		    // crop为true是设置在开启的intent中设置显示的view可以剪裁  
		    intent.putExtra("crop", "true");  
		    // aspectX aspectY 是宽高的比例
		    intent.putExtra("aspectX", 1);  
		    intent.putExtra("aspectY", 1);  
		    // outputX,outputY 是剪裁图片的宽高  
		    intent.putExtra("outputX", 200);  
		    intent.putExtra("outputY", 200);  
		    
		    intent.putExtra("scale", true); 
		    intent.putExtra("noFaceDetection", true);
		    intent.putExtra("return-data", true);  
		    startActivityForResult(intent,9); 
		
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // First stage: a gallery pick with data goes on to cropping. A cancelled pick, or one
	  // without data, is ignored.
	  if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
	    Uri selectedImage = data.getData();
	    startPhotoZoom(selectedImage);
	  }else if(requestCode == 9 && resultCode == RESULT_OK){
		  if (data != null) {
			  Bundle extras = data.getExtras();
				if(extras != null){
					picturePath = PictureActivityUtil.getCropPath(data);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(EntitySp.LOCALIMG, picturePath);
					editor.commit();
					Toast.makeText(this, "正在上传头像,请稍等...", Toast.LENGTH_SHORT).show();
					formValues = new HashMap<String, String>();
					// If no user id is stored, 1 is sent as the user id.
					formValues.put("userId", sp.getInt(EntitySp.USERID, 1) + "");
					formValues.put("action", "personal");
					// The upload runs on a plain thread, so its outcome goes back through mHandler
					// rather than touching views here.
					new Thread(new Runnable() { 
						  @Override 
						  public void run() { 
							  result=UploadImage.uploadFile(picturePath, formValues,"file",PersonMessageActivity.this);
							  mHandler.sendEmptyMessage(0);
						  } 
						}).start();
					
				}else{
					Toast.makeText(this, "获取裁剪照片错误", Toast.LENGTH_SHORT).show();
				}
		  }  }
	 }
	
	/**
	 * Loads the profile with a blocking dialog. The constructor must run on the main thread,
	 * because it shows the dialog there.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog ;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			dialog = ProgressDialog.show(PersonMessageActivity.this, "","正在加载,请稍等 …", true, true);
			// This overrides the cancelable flag passed to show(), so the back key cannot dismiss
			// the dialog during the load.
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {

				// If InitData throws, the exception is swallowed and null is returned;
				// onPostExecute then fails to parse it and takes its catch branch.
				resultData = InitData();
				// Adds a one-second pause after the response arrives, so the dialog stays up at
				// least that long.
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute( String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");

				if ("success".equals(resultStr)) {
					// The profile is the first object of the "data" array.
					JSONObject json= jo.optJSONArray("data").optJSONObject(0);
					// All puts go into a single editor committed at the end. A missing key, or a
					// non-numeric IsHidden, Level or id, throws before commit, so nothing from a
					// failed parse is saved.
					SharedPreferences.Editor editor=sp.edit();
					editor.putString(EntitySp.INTEGRALMALL,json.getString("IntegralMall"));
					// A blank IsHidden is stored as 0. For example, " " trims to "" and gives 0,
					// while "1" gives 1.
					if(json.getString("IsHidden")!=null&&!"".equals(json.getString("IsHidden").trim())){
						editor.putInt(EntitySp.ISHIDDEN,Integer.parseInt(json.getString("IsHidden")));
					}else{
						editor.putInt(EntitySp.ISHIDDEN,0);
					}
					editor.putString(EntitySp.INTEGRALBBS,json.getString("IntegralBBS"));
					editor.putBoolean(EntitySp.FIRSTLOGIN, false);
					editor.putString(EntitySp.PHOTO,json.getString("Pic"));
					editor.putInt(EntitySp.USERID, Integer.parseInt(json.getString("id")));
					editor.putString(EntitySp.PLANTSTYPE,json.getString("PlantsType"));
					editor.putString(EntitySp.NICKNAME,json.getString("NickName"));
					editor.putString(EntitySp.IDCARD,json.getString("IdNumber"));
					editor.putString(EntitySp.UPDATETIME, json.getString("UpdateTime"));
					editor.putString(EntitySp.REALNAME, json.getString("RealName"));
					editor.putString(EntitySp.PROVINCE, json.getString("Province"));
					editor.putString(EntitySp.COUNTRY, json.getString("Country"));
					editor.putString(EntitySp.CITY, json.getString("City"));
					editor.putString(EntitySp.DETAIL, json.getString("Detail"));
					editor.putString(EntitySp.BALANCE, json.getString("Balance"));
					editor.putString(EntitySp.PLANTSAREA, json.getString("PlantsArea"));
					editor.putString(EntitySp.USERNAME, json.getString("Username"));
					editor.putString(EntitySp.GENDER,json.getString("Gender"));
					editor.putString(EntitySp.ISVIP, json.getString("IsVip"));
					editor.putString(EntitySp.PHONE, json.getString("Tel"));
					// Clears any locally stored avatar path, so the server copy is current after a
					// load.
					editor.putString(EntitySp.LOCALIMG, "");
					// A blank Level is stored as 1.
					if(json.getString("Level")!=null&&!"".equals(json.getString("Level").trim())){
						editor.putInt(EntitySp.LEVEL,Integer.parseInt(json.getString("Level")));
					}else{
						editor.putInt(EntitySp.LEVEL, 1);
					}
					editor.putString(EntitySp.LASTLOGINTIME, json.getString("LastLoginTime"));
					editor.commit();
					head_upload=(Button) findViewById(R.id.head_upload);
					head_upload.setOnClickListener(PersonMessageActivity.this);
					sortlistitem_img=(ImageView) findViewById(R.id.sortlistitem_img);
					
					personal_name=(TextView) findViewById(R.id.personal_name);
					personal_phone=(TextView) findViewById(R.id.personal_phone);
					personal_addr=(TextView) findViewById(R.id.personal_addr);
					personal_money=(TextView) findViewById(R.id.personal_money);
					personal_level=(TextView) findViewById(R.id.personal_level);
					personal_type=(TextView) findViewById(R.id.personal_type);
					personal_idCard=(TextView) findViewById(R.id.personal_idCard);
					personal_shop=(TextView) findViewById(R.id.personal_shop);
					personal_bbs=(TextView) findViewById(R.id.personal_bbs);
					level=(ImageView) findViewById(R.id.level);
					personal_area=(TextView) findViewById(R.id.personal_area);
					// Views are filled from the just-committed preferences, not from json. Area
					// and balance get their units appended, for example "12" is shown as "12亩".
					personal_area.setText(sp.getString(EntitySp.PLANTSAREA,"0")+"亩");
					personal_idCard.setText(sp.getString(EntitySp.IDCARD,""));
					personal_name.setText(sp.getString(EntitySp.REALNAME,""));
					personal_phone.setText(sp.getString(EntitySp.PHONE,""));
					personal_addr.setText(sp.getString(EntitySp.DETAIL,""));
					personal_money.setText(sp.getString(EntitySp.BALANCE,"0")+"元");
					personal_type.setText(sp.getString(EntitySp.PLANTSTYPE,""));
					// An empty stored mall score is shown as "0"; the bbs score below follows the
					// same rule.
					if(sp.getString(EntitySp.INTEGRALMALL,"0")==null||"".equals(sp.getString(EntitySp.INTEGRALMALL,"0"))){
						personal_shop.setText("0");
					}else{
						personal_shop.setText(sp.getString(EntitySp.INTEGRALMALL,"0"));
					}
					
					if(sp.getString(EntitySp.INTEGRALBBS,"0")==null||"".equals(sp.getString(EntitySp.INTEGRALBBS,"0"))){
						personal_bbs.setText("0");
					}else{
						personal_bbs.setText(sp.getString(EntitySp.INTEGRALBBS,"0"));
					}
					// Levels 1 to 4 get matching text and icons. Any other value, such as 0 or 7,
					// falls to the 5-star branch.
					if(sp.getInt(EntitySp.LEVEL, 1)==1){
						personal_level.setText("1星农友");
						level.setImageResource(R.drawable.icon_dj01);
					}else if(sp.getInt(EntitySp.LEVEL, 1)==2){
						personal_level.setText("2星农友");
						level.setImageResource(R.drawable.icon_dj02);
					}else if(sp.getInt(EntitySp.LEVEL, 1)==3){
						personal_level.setText("3星农友");
						level.setImageResource(R.drawable.icon_dj03);
					}else if(sp.getInt(EntitySp.LEVEL, 1)==4){
						personal_level.setText("4星农友");
						level.setImageResource(R.drawable.icon_dj04);
					}else{
						personal_level.setText("5星农友");
						level.setImageResource(R.drawable.icon_dj05);
					}
					ChangeRoundUtil util = new ChangeRoundUtil();
					// With no photo name stored, the placeholder is shown and no load is
					// attempted.
					if(sp.getString(EntitySp.PHOTO,"")==null||"".equals(sp.getString(EntitySp.PHOTO,""))){
					sortlistitem_img.setImageResource(R.drawable.expert);
					}else{
								AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
								
								// The image URL is EntitySp.IMAGEPATH followed by the stored photo
								// name. The callback sets whatever bitmap it receives without
								// rounding, while a bitmap returned at once is rounded.
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(
										sortlistitem_img, EntitySp.IMAGEPATH + sp.getString(EntitySp.PHOTO,""),
										new AsyncBitmapLoader.ImageCallBack() {

											@Override
											public void imageLoad(
													ImageView imageView, Bitmap bitmap) {
												sortlistitem_img
												.setImageBitmap(bitmap);
											}
								});
								if (bitmap == null) {
									
									sortlistitem_img.setImageResource(R.drawable.expert);
								} else {
									sortlistitem_img.setImageBitmap(util.toRoundBitmap(bitmap));
								}	
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(PersonMessageActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(PersonMessageActivity.this, "暂无信息", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(PersonMessageActivity.this, "暂无信息", Toast.LENGTH_SHORT).show();
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
			// Also reached after the catch, which has already dismissed the dialog; the isShowing
			// check makes this second dismiss a no-op.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}

}

		/**
		 * Builds the form for the "Admin" endpoint: the stored user id (0 if none) plus action
		 * "personalMessage". It returns the raw response text.
		 */
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID,0) + ""));
			paramList.add(new BasicNameValuePair("action","personalMessage"));
			String url = "Admin";
			String resultText = NetworkService.getPostResult(url, paramList);
			Log.i("msg", resultText);
			return resultText;
		}
	}	
	/**
	 * Written by the upload thread before it sends message 0, then read by mHandler when it
	 * handles that message.
	 */
	boolean result;
	/**
	 * Created when the activity is constructed, so handleMessage runs on the main thread and may
	 * update views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 头像上传
				if (!result) {
					Toast.makeText(PersonMessageActivity.this, "头像上传失败!",Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PersonMessageActivity.this, "头像上传成功!",Toast.LENGTH_SHORT).show();
					ChangeRoundUtil util = new ChangeRoundUtil();
					// On success the cropped file at picturePath is decoded from its bytes and
					// shown rounded, and its path is stored again as the local image.
					sortlistitem_img.setImageBitmap(util.toRoundBitmap(
							 BitmapFactory.decodeByteArray(Utils.decodeBitmap(picturePath), 0, Utils.decodeBitmap(picturePath).length)));
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(EntitySp.LOCALIMG, picturePath);
					editor.commit();
				}
				break;
			}
		}
	};

}
