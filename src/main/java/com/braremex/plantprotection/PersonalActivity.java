/*
 * Builds the personal-centre screen from the "login" SharedPreferences: the display name, balance,
 * level badge, avatar and a wallpaper background. onCreate binds the views and listeners, and
 * onStart refreshes the name, level, avatar and balance each time the screen becomes visible, so
 * onStart relies on the fields that onCreate assigned. Tapping the background opens
 * ChangeWallpagerActivity, and its result is handled in onActivityResult. Each menu row starts
 * another activity from onClick. The exit row either starts a background logout request through
 * ExitAsyncTask or goes straight to LoginActivity, depending on whether the NAME preference is
 * set.
 */
package com.braremex.plantprotection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.ui.ChangeWallpagerActivity;
import com.braremex.plantprotection.ui.KXActivity;
import com.braremex.plantprotection.ui.KXApplication;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyDialog;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.PhotoUtil;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PersonalActivity extends KXActivity implements View.OnClickListener{
	/**
	 * Clickable menu rows; onCreate registers this activity as the click listener for each of
	 * them, and onClick tells them apart by view id.
	 */
	private LinearLayout userInfo,scdd,dk,bd,exit,posttz,publishmessage;
	private LinearLayout version,gwc;
	private TextView name,money,leveltx;
	protected static final int UPDATE_TEXT=0;
	/**
	 * The "login" preferences file, shared with ExitAsyncTask, which opens the same file by name.
	 */
	private SharedPreferences sp;
	private TextView last;
	private ImageView head,level;
	private LinearLayout firstBtn;
	/**
	 * 整个应用程序对象
	 */
	protected KXApplication mKXApplication;

	/**
	 * 壁纸名称数组
	 */
	public String[] mWallpagersName;
	private ImageView bj;
	/**
	 * 默认壁纸
	 */
	public Bitmap mDefault_Wallpager;
	/**
	 * 用来保存图片的软引用
	 */
	public HashMap<String, SoftReference<Bitmap>> mWallpagersCache = new HashMap<String, SoftReference<Bitmap>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		//初始化整个应用程序对象
		mKXApplication = (KXApplication) getApplication();
		ExitApplication.getInstance().addActivity(this);
		sp=getSharedPreferences("login", MODE_PRIVATE);
		TextView textView = (TextView) findViewById(R.id.center);
		textView.setText("个人中心");
		last = (TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setVisibility(View.GONE);
		try {
			// Lists the file names under assets/wallpaper; on IOException the array stays null,
			// and getWallpager then falls back to the default bitmap.
			mWallpagersName = getAssets().list("wallpaper");
			mDefault_Wallpager = BitmapFactory.decodeResource(getResources(),
					R.drawable.person_bj);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		bj = (ImageView) findViewById(R.id.bg);
		Log.i("page", mKXApplication.mWallpagerPosition + "------------");
		// A stored POSITION overrides the application's wallpaper index; the string must parse as
		// an integer, e.g. "3" selects index 3, because Integer.parseInt throws on any other text.
		if(sp.getString(EntitySp.POSITION, "")!=null && !"".equals(sp.getString(EntitySp.POSITION, ""))){
			mKXApplication.mWallpagerPosition=Integer.parseInt(sp.getString(EntitySp.POSITION, ""));
		}
		bj.setImageBitmap(mKXApplication
				.getTitleWallpager(mKXApplication.mWallpagerPosition));
		// The result comes back with request code 0, which onActivityResult uses to reload the
		// background.
		bj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(PersonalActivity.this,
						ChangeWallpagerActivity.class), 0);
			}
		});

		userInfo=(LinearLayout)findViewById(R.id.userInfo);
		userInfo.setOnClickListener(this);
		scdd=(LinearLayout)findViewById(R.id.scdd);
		scdd.setOnClickListener(this);
		dk=(LinearLayout)findViewById(R.id.dk);
		dk.setOnClickListener(this);
		bd=(LinearLayout)findViewById(R.id.bd);
		bd.setOnClickListener(this);
		publishmessage=(LinearLayout)findViewById(R.id.publishmessage);
		publishmessage.setOnClickListener(this);
		posttz=(LinearLayout)findViewById(R.id.posttz);
		posttz.setOnClickListener(this);
		
		version=(LinearLayout)findViewById(R.id.version);
		version.setOnClickListener(this);
		gwc=(LinearLayout)findViewById(R.id.gwc);
		gwc.setOnClickListener(this);
		name=(TextView)findViewById(R.id.name);
		name.setText(sp.getString(EntitySp.REALNAME, ""));
		money=(TextView)findViewById(R.id.money);
		money.setText("当前余额:"+sp.getString(EntitySp.BALANCE, "0")+"元");
		level=(ImageView)findViewById(R.id.level);
		head=(ImageView)findViewById(R.id.head);
		// Used only in the else branch below, which writes back a normalised level before
		// committing.
		SharedPreferences.Editor editor=sp.edit();
		
		exit=(LinearLayout)findViewById(R.id.exit);
		exit.setOnClickListener(this);
		// A non-empty NAME hides the level badge and text and forces the balance to 0; an empty
		// NAME shows the badge and keeps the balance read above.
		if(sp.getString(EntitySp.NAME, "")!=null&& !"".equals(sp.getString(EntitySp.NAME, "")))
		{
			level.setVisibility(View.GONE);
			leveltx=(TextView)findViewById(R.id.leveltx);
			leveltx.setVisibility(View.GONE);
			money.setText("当前余额:"+"0"+"元");
		}
		else
		{
			// Levels 1 to 4 pick the matching icon, and any other stored value, e.g. 0 or 7, shows
			// icon 5 and writes 5 back; a missing key defaults to 1.
			if(sp.getInt(EntitySp.LEVEL, 1)==1)
			{
				level.setImageResource(R.drawable.icon_dj01);
				editor.putInt(EntitySp.LEVEL, 1);
			}
			else if(sp.getInt(EntitySp.LEVEL, 1)==2)
			{
				level.setImageResource(R.drawable.icon_dj02);
				editor.putInt(EntitySp.LEVEL, 2);
			}
			else if(sp.getInt(EntitySp.LEVEL, 1)==3)
			{
				level.setImageResource(R.drawable.icon_dj03);
				editor.putInt(EntitySp.LEVEL, 3);
			}
			else if(sp.getInt(EntitySp.LEVEL, 1)==4)
			{
				level.setImageResource(R.drawable.icon_dj04);
				editor.putInt(EntitySp.LEVEL, 4);
			}
			else
			{
				level.setImageResource(R.drawable.icon_dj05);
				editor.putInt(EntitySp.LEVEL, 5);
			}
			editor.commit();
			level.setVisibility(View.VISIBLE);
		}
		// 进行图片异步加载
		if (sp.getString(EntitySp.PHOTO,"")!=null && !"".equals(sp.getString(EntitySp.PHOTO,""))) {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// A non-null return is drawn at once with 15-pixel rounded corners; when it is null,
			// the placeholder stays until the callback supplies the image, which is set here
			// without rounding.
			Bitmap bm = asyncBitmapLoader.loadBitmap(head,
					EntitySp.IMAGEPATH+sp.getString(EntitySp.PHOTO,""), new AsyncBitmapLoader.ImageCallBack() {
						// 异步加载远程图片完毕后调用该方法
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							head.setImageBitmap(bitmap);
						}
					});
			if (bm==null) {
				head.setImageResource(R.drawable.expert);
			} else {
				Bitmap bit = PhotoUtil.toRoundCorner(bm, 15);
				head.setImageBitmap(bit);
			}
		}
		else {
			head.setImageResource(R.drawable.expert);
		}
		// FIT_XY stretches whatever image was chosen above to fill the avatar view.
		head.setScaleType(ImageView.ScaleType.FIT_XY);
		
	}
	/**
	 * Repeats the name, level and avatar refresh on every start, so values changed on other
	 * screens appear when the user returns here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences.Editor editor=sp.edit();
		name.setText(sp.getString(EntitySp.REALNAME, ""));
		// Uses the same level mapping as onCreate, e.g. a stored 9 becomes icon 5 and is saved as
		// 5; here the badge's visibility is left as onCreate set it.
		if(sp.getInt(EntitySp.LEVEL, 1)==1)
		{
			level.setImageResource(R.drawable.icon_dj01);
			editor.putInt(EntitySp.LEVEL, 1);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==2)
		{
			level.setImageResource(R.drawable.icon_dj02);
			editor.putInt(EntitySp.LEVEL, 2);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==3)
		{
			level.setImageResource(R.drawable.icon_dj03);
			editor.putInt(EntitySp.LEVEL, 3);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==4)
		{
			level.setImageResource(R.drawable.icon_dj04);
			editor.putInt(EntitySp.LEVEL, 4);
		}
		else
		{
			level.setImageResource(R.drawable.icon_dj05);
			editor.putInt(EntitySp.LEVEL, 5);
		}
		editor.commit();
		new ChangeRoundUtil();
		if (sp.getString(EntitySp.PHOTO,"")!=null && !"".equals(sp.getString(EntitySp.PHOTO,""))) {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bm = asyncBitmapLoader.loadBitmap(head,
					EntitySp.IMAGEPATH+sp.getString(EntitySp.PHOTO,""), new AsyncBitmapLoader.ImageCallBack() {
						// 异步加载远程图片完毕后调用该方法
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							// Unlike the callback in onCreate, this one rounds the late-loaded
							// image the same way as an image returned at once.
							head.setImageBitmap(PhotoUtil.toRoundCorner(bitmap, 15));
						}
					});
			if (bm==null) {
				head.setImageResource(R.drawable.expert);
			} else {
				Bitmap bit = PhotoUtil.toRoundCorner(bm, 15);
				head.setImageBitmap(bit);
			}
			head.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else {
			head.setImageResource(R.drawable.expert);
		}
		
		// The balance is refreshed only when NAME is empty, so the forced "0" set in onCreate
		// stays for a non-empty NAME.
		if(sp.getString(EntitySp.NAME, "")!=null && !"".equals(sp.getString(EntitySp.NAME, "")))
		{
			
		}
		else
		{
			money.setText("当前余额:"+sp.getString(EntitySp.BALANCE, "0")+"元");
		}
	}
	/**
	 * Returns the wallpaper at an index into the asset list, preferring the soft-reference cache;
	 * e.g. position 2 looks up mWallpagersName[2], returns the cached bitmap if it is still alive,
	 * and otherwise decodes "wallpaper/" plus that name and caches it again.
	 */
	public Bitmap getWallpager(int position) {
		Bitmap bitmap = null;
		try {
			// 先获取要对应的图片
			String wallpagerName = mWallpagersName[position];

			// 判断软引用是否存在
			if (mWallpagersCache.containsKey(wallpagerName)) {
				SoftReference<Bitmap> softReference = mWallpagersCache
						.get(wallpagerName);
				bitmap = softReference.get();
				if (bitmap != null) {
					return bitmap;
				}
			}

			// 软引用不存在或没内容,则从新获取
			bitmap = BitmapFactory.decodeStream(getAssets().open(
					"wallpaper/" + wallpagerName));

			// 并放入软引用中保存
			mWallpagersCache.put(wallpagerName, new SoftReference<Bitmap>(
					bitmap));
		} catch (Exception e) {
			// Any failure, such as an index outside the array, a null name array or a missing
			// asset, yields the default wallpaper instead of throwing.
			bitmap = mDefault_Wallpager;
		}
		return bitmap;
	}
	/**
	 * 加载壁纸
	 */
	public void setWallpager() {
		bj.setImageBitmap(mKXApplication
				.getTitleWallpager(mKXApplication.mWallpagerPosition));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 设置背景图片
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setWallpager();
		} else if (requestCode == 9) {

			// 保存图片
			saveCropPhoto(data);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.userInfo:
				// A non-empty NAME blocks the user-info page with a toast; the other rows open
				// their screens without any check.
				if(sp.getString(EntitySp.NAME, "")!=null&& !"".equals(sp.getString(EntitySp.NAME, "")))
				{
					Toast.makeText(this, "您不能查看用户信息", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent(this,PersonMessageActivity.class);
					startActivity(intent);
				}
				
				break;
			case R.id.gwc:
				Intent inten1 = new Intent(this,ShoppingCarActivity.class);
				startActivity(inten1);
				break;
			case R.id.scdd:
				Intent intent1 = new Intent(this,OrderActivity.class);
				Bundle bundle=new Bundle();
				// Tells OrderActivity which order list to show, using type 1.
				bundle.putInt("type", 1);
				intent1.putExtras(bundle);
				startActivity(intent1);
				break;
			case R.id.bd:
				Intent intent3 = new Intent(this,MyProtectActivity.class);
				startActivity(intent3);
				break;
			case R.id.dk:
				Intent intent2 = new Intent(this,MyLoanListActivity.class);
				startActivity(intent2);
				break;
			case R.id.publishmessage:
				Intent intent5 = new Intent(this,MyPublishMessageActivity.class);
				startActivity(intent5);
				break;
			case R.id.posttz:
				Intent intent4 = new Intent(this,MyPublishPostActivity.class);
				startActivity(intent4);
				break;
			case R.id.version:
				Intent inten = new Intent(this,VersionActivity.class);
				startActivity(inten);
				break;
			case R.id.exit:
				// With NAME set, the logout request runs in the background and NAME is cleared at
				// once, before the request finishes; the task itself moves to the login screen
				// afterwards.
				if(sp.getString(EntitySp.NAME, "")!=null && !"".equals(sp.getString(EntitySp.NAME, "")))
				{
					ExitAsyncTask task = new ExitAsyncTask(this);
					task.execute("");
					SharedPreferences.Editor editor=sp.edit();
					editor.putString(EntitySp.NAME, "");
					editor.commit();
				}
				else
				{
					Intent intent0 = new Intent(this,LoginActivity.class);
					startActivity(intent0);
					finish();
				}
				break;
		}
		
	}
	@Override
	public boolean onKeyDown(int Keycode, KeyEvent event) {
		// Only the key-down action of the back key is handled; it shows MyDialog and returns true,
		// so the default back behaviour never runs from here.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (Keycode == KeyEvent.KEYCODE_BACK) {
	            MyDialog dlg = new MyDialog(this, R.style.dialogNeed);
	    		dlg.show();
	            return true;
			}
		}
		return super.onKeyDown(Keycode, event);
	}
	/**
	 * Asks the system crop action for a square 1:1 crop scaled to 200 by 200 pixels, returned
	 * inline as "data"; the result arrives in onActivityResult with request code 9.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 9);
	}

	/**
	 * Reads the inline "data" bitmap returned by the crop action and rounds its corners with a
	 * radius of 15; when the intent has no extras, a toast reports the error instead.
	 */
	private void saveCropPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");

			photo = PhotoUtil.toRoundCorner(photo, 15);
		} else {
			Toast.makeText(this, "获取裁剪照片错误", Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * Sends the logout request off the UI thread and, on a "success" result or on any parsing
	 * error, opens LoginActivity and finishes this screen.
	 */
	class ExitAsyncTask extends AsyncTask <String, Integer, String >{
			
			ProgressDialog dialog;
			SharedPreferences sp;
			Context myContext;
			public ExitAsyncTask(Context context){
				myContext=context;
				// Opens the same "login" file as the activity, so userId is read from the same
				// preferences.
				sp = myContext.getSharedPreferences("login", MODE_PRIVATE);
			}
			@Override
			protected String  doInBackground(String... params) {
				String resultData = null;
				try{
					// Exceptions from the request are only logged, and the result then stays null
					// for onPostExecute.
					resultData=InitData();
				}
				catch(Exception e){
					Log.i("exception", e+"-----");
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
					// A result that cannot be parsed, or that lacks a "result" key, drops into the
					// catch below, which still moves to the login screen; a parsed result other
					// than "success" leaves this screen open.
					JSONObject jsonObj =new JSONObject(result);
						String resultStr = jsonObj.getString("result");
						if ("success".equals(resultStr)) {
							Intent intent0 = new Intent(PersonalActivity.this,LoginActivity.class);
							startActivity(intent0);
							finish();
					}
					
				}catch (Exception e) {
					System.out.print(e);
					if(dialog!=null && dialog.isShowing()){
						dialog.dismiss();
					}
					Intent intent0 = new Intent(PersonalActivity.this,LoginActivity.class);
					startActivity(intent0);
					finish();
				}
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}	
			}
			
			/**
			 * Posts action=exit with the stored user id to the "Admin" endpoint through
			 * NetworkService; a missing USERID is sent as "0".
			 */
			protected String InitData(){
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("action","exit"));
				paramList.add(new BasicNameValuePair("userId",sp.getInt(EntitySp.USERID, 0)+""));
				String url="Admin";
				String resultText=NetworkService.getPostResult(url, paramList);
				Log.i("msg", resultText);
				return resultText;
				
			}
		}
	
}
