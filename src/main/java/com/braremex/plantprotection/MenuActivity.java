/*
 * Home screen with a six-item menu grid, an auto-advancing banner of images listed by the server,
 * and a silent refresh of the saved login. onCreate starts two tasks at once. MyAsyncTask posts
 * action homePagePic, appends each returned Location to images, then initData builds the banner
 * views, dots and pager. ComeAsyncTask posts the stored credentials with action login, and
 * saveUser writes the returned profile into the "login" preferences. A single-thread scheduler
 * runs myTask every four seconds to advance currentItem, and it hands the page change to handle so
 * that the ViewPager is only touched on the main thread.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.update.VersionCheck;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyDialog;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.ServerPushService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 *
 */
public class MenuActivity extends Activity implements View.OnClickListener{
	private GridView grid_menu;
	private ImageView bottom_img;
	private TextView fanhui;
	/**
	 * cardname and cardid are parallel arrays: label i pairs with drawable i, and onItemClick
	 * switches on cardid[position]. Reorder both arrays together.
	 */
	private String[] cardname={"在线咨询","商城系统",
			"供销信息","在线投保","金融服务","行业动态"};
	private int[] cardid={R.drawable.icon_zj,R.drawable.icon_sc,
			R.drawable.icon_pt,R.drawable.icon_tb,
			R.drawable.icon_dk,R.drawable.icon_zc};
	private SharedPreferences sp;
	VersionCheck versionCheck = new VersionCheck(this);
	private ViewPager vp;
	// 图片资源
	private int[] imageid;
	/**
	 * imageViews and dots hold one entry per element of images; images is filled by MyAsyncTask
	 * and the other two are built in initData.
	 */
	private List<ImageView> imageViews;
	private List<String> images;
	
	private List<View> dots;

	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Banner index, written by myTask on the scheduler thread and by the page listener, and read
	 * by handle on the main thread.
	 */
	private int currentItem =0;
	
	private Context context=this; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_activity);
		// 把该Activity加入链表中
		ExitApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		// MyAsyncTask shows its progress dialog in its constructor, so it must be built on the UI
		// thread. The two tasks have no ordering between them.
		MyAsyncTask myAsyncTask=new MyAsyncTask(this);
		myAsyncTask.execute("");
		ComeAsyncTask comeAsyncTask=new ComeAsyncTask(this);
		comeAsyncTask.execute("");
		// Creating images after the tasks start is still in time, because their onPostExecute runs
		// on the main thread and cannot run before onCreate returns.
		images=new ArrayList<String>();
		bottom_img=(ImageView)findViewById(R.id.bottom_img);
		bottom_img.setOnClickListener(this);
		versionCheck.startCheckVersion(2);
		TextView center=(TextView)findViewById(R.id.center);
		center.setText("");
		TextView last=(TextView)findViewById(R.id.last);
		last.setVisibility(View.GONE);
		fanhui=(TextView)findViewById(R.id.fanhui);
		// fanhui is relabelled as a refresh control and stays hidden until MyAsyncTask reports a
		// failure.
		fanhui.setText("刷新");
		fanhui.setVisibility(View.GONE);
		Button back=(Button) findViewById(R.id.back);
		back.setVisibility(View.INVISIBLE);
		//start推送消息service
		Intent pushIntent = new Intent(MenuActivity.this,ServerPushService.class);
		startService(pushIntent);
		
		// 初始化菜单
		grid_menu=(GridView)findViewById(R.id.gradeView);
		//生成动态数组，并且转载数据
		List<HashMap<String, Object>> lst=new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<cardname.length;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
			// The keys "id" and "name" are bound by the SimpleAdapter below to menuImage and
			// menuImgName.
			map.put("id",cardid[i]);
			map.put("name", cardname[i]);
			lst.add(map);
		}
		//生成适配器的Item和动态数组对应的元素
		SimpleAdapter adapter=new SimpleAdapter(MenuActivity.this, lst, R.layout.grid_item, 
				new String[]{"id","name"}, new int[]{R.id.menuImage,R.id.menuImgName});
		grid_menu.setAdapter(adapter);
		grid_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				// Dispatch is on the drawable id, not the position, so the branches follow the
				// icon even if the arrays are reordered.
				switch(cardid[position]){
				case R.drawable.icon_zj:
					// saveUser stores an empty NAME for a "success" login and the expert's Name
					// for "zhuanjia". An empty NAME therefore opens ExpertsActivity, and a
					// non-empty one opens TechnologyActivity.
					if(sp.getString(EntitySp.NAME, "")==null||"".equals(sp.getString(EntitySp.NAME, ""))){
						Intent rg=new Intent(MenuActivity.this,ExpertsActivity.class);
						startActivity(rg);
					}else{
						Intent rg=new Intent(MenuActivity.this,TechnologyActivity.class);
						startActivity(rg);
					}
					break;
				case R.drawable.icon_sc:
					Intent cx=new Intent(MenuActivity.this,ShopActivity.class);
					startActivity(cx);
					break;
				case R.drawable.icon_pt:
					Intent gd=new Intent(MenuActivity.this,MessagePlatActivity.class);
					startActivity(gd);
					break;
				case R.drawable.icon_tb:
					Intent ty=new Intent(MenuActivity.this,AgreementActivity.class);
					Bundle tyBundle=new Bundle();
					// AgreementActivity receives id "2" for online insurance here and id "1" for
					// financial services below, each with its title.
					tyBundle.putString("id", "2");
					tyBundle.putString("name", "在线投保");
					ty.putExtras(tyBundle);
					startActivity(ty);
					break;
				case R.drawable.icon_dk:
					Intent dk=new Intent(MenuActivity.this,AgreementActivity.class);
					Bundle dkBundle=new Bundle();
					dkBundle.putString("id", "1");
					dkBundle.putString("name", "金融服务");
					dk.putExtras(dkBundle);
					startActivity(dk);
					break;
				case R.drawable.icon_zc:
					Intent zc=new Intent(MenuActivity.this,RuleActivity.class);
					startActivity(zc);
					break;
				}
			}
		});
		grid_menu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//解决滑动的问题
		grid_menu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true for ACTION_MOVE consumes drags so the grid does not scroll, while
				// down and up events pass through and clicks still work.
				return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		grid_menu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		grid_menu.setSelector(new ColorDrawable(Color.TRANSPARENT));
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        //每四秒切换一次广告栏
		scheduledExecutorService.scheduleAtFixedRate(new myTask(), 1, 4, TimeUnit.SECONDS);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时停止广告栏的切换线程
		scheduledExecutorService.shutdown();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bottom_img:
			Intent intent=new Intent(MenuActivity.this,FriendActivity.class);
			Bundle bundle=new Bundle();
			// FriendActivity is opened with type 1 here, unlike the type 0 that the tab host
			// passes.
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.fanhui:
			// Reached only after a failure has attached this listener; it reruns both the banner
			// fetch and the silent login.
			MyAsyncTask myAsyncTask=new MyAsyncTask(this);
			myAsyncTask.execute("");
			ComeAsyncTask comeAsyncTask=new ComeAsyncTask(this);
			comeAsyncTask.execute("");
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows MyDialog instead of leaving, and the event is consumed.
			MyDialog dlg=new MyDialog(this, R.style.dialogNeed);
			dlg.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Fetches the banner image list behind a non-cancelable progress dialog, which is dismissed at
	 * the end of onPostExecute whatever the outcome.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		public MyAsyncTask(Context context) {
			super();
			myContext = context;
			dialog = ProgressDialog.show(MenuActivity.this, "",
					"正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				// Any exception is logged and null is returned; a null result cannot be parsed, so
				// onPostExecute falls into its catch and shows the error toast.
				resultData = InitData();
			} catch (Exception e) {
				Log.i("exception", e + "-----");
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
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// "success" hides refresh and builds the banner. "405" and any other result both
				// show the timeout toast and expose the refresh control.
				if ("success".equals(resultStr)) {
					fanhui.setVisibility(View.GONE);
					//更新图片
					JSONArray array = jo.optJSONArray("data");
					// optJSONArray gives null when "data" is absent, so array.length() throws and
					// the catch handles it.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						images.add(json.getString("Location"));
					}
					initData();
				}else if ("405".equals(resultStr)){
					fanhui.setVisibility(View.VISIBLE);
					fanhui.setOnClickListener(MenuActivity.this);
					Toast.makeText(MenuActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MenuActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					fanhui.setVisibility(View.VISIBLE);
					fanhui.setOnClickListener(MenuActivity.this);
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(MenuActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
				if (dialog != null)
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
			}
			// Runs after both the success and the catch path; after the catch has already
			// dismissed the dialog, isShowing is false and this does nothing.
			if (dialog != null)
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
		}
		/**
		 * Runs on the background thread: it posts action homePagePic and the stored userId (0 when
		 * none is saved) to "Admin" and returns the raw response.
		 */
		protected String InitData() {
			String url;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "homePagePic"));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
			url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}
	}
	/**
	 * Repeats the login with the stored credentials and no dialog. A failure gives a null result,
	 * and saveUser's parse error is only printed.
	 */
	class ComeAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		public ComeAsyncTask(Context context) {
			super();
			myContext = context;
		}
		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitData();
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
				saveUser(sp, result);
			} catch (Exception e) {
				System.out.print(e);
			}
		}
		/**
		 * Sends the saved login name and password with action login, using an empty string for any
		 * value that is not saved.
		 */
		protected String InitData() {
			String url, result = "";
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("username", sp.getString(EntitySp.LOGINNAME, "")));
			paramList.add(new BasicNameValuePair("password", sp.getString(EntitySp.PASSWORD, "")));
			paramList.add(new BasicNameValuePair("action", "login"));
			url = "Admin";
			result = NetworkService.getPostResult(url, paramList);
			return result;
		}
	}
	/**
	 * 保存登录返回的用户信息: 农户("success")或专家("zhuanjia"), 登录界面也用它; 返回result
	 */
	static String saveUser(SharedPreferences sp, String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		String resultStr = jo.getString("result");
		if ("success".equals(resultStr)) {
			// Only the first element of "data" is used.
			JSONObject json = jo.optJSONArray("data").optJSONObject(0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(EntitySp.INTEGRALMALL, json.getString("IntegralMall"));
			// A blank IsHidden stores 0, otherwise the value is parsed, so "1" becomes 1.
			if(null!=json.getString("IsHidden")&&!"".equals(json.getString("IsHidden").trim())){
				editor.putInt(EntitySp.ISHIDDEN,Integer.parseInt(json.getString("IsHidden")));
			}else{
				editor.putInt(EntitySp.ISHIDDEN,0);
			}
			editor.putString(EntitySp.INTEGRALBBS, json.getString("IntegralBBS"));
			editor.putBoolean(EntitySp.FIRSTLOGIN, false);
			editor.putString(EntitySp.PHOTO, json.getString("Pic"));
			editor.putInt(EntitySp.USERID, Integer.parseInt(json.getString("id")));
			editor.putString(EntitySp.PLANTSTYPE, json.getString("PlantsType"));
			editor.putString(EntitySp.NICKNAME, json.getString("NickName"));
			editor.putString(EntitySp.IDCARD, json.getString("IdNumber"));
			editor.putString(EntitySp.UPDATETIME, json.getString("UpdateTime"));
			editor.putString(EntitySp.REALNAME, json.getString("RealName"));
			editor.putString(EntitySp.PROVINCE, json.getString("Province"));
			editor.putString(EntitySp.COUNTRY, json.getString("Country"));
			editor.putString(EntitySp.CITY, json.getString("City"));
			editor.putString(EntitySp.DETAIL, json.getString("Detail"));
			editor.putString(EntitySp.BALANCE, json.getString("Balance"));
			editor.putString(EntitySp.PLANTSAREA, json.getString("PlantsArea"));
			editor.putString(EntitySp.USERNAME, json.getString("Username"));
			editor.putString(EntitySp.GENDER, json.getString("Gender"));
			editor.putString(EntitySp.ISVIP, json.getString("IsVip"));
			editor.putString(EntitySp.PHONE, json.getString("Tel"));
			editor.putString(EntitySp.LOCALIMG, "");
			// A blank Level defaults to 1, otherwise it is parsed, so "3" becomes 3.
			if(null!=json.getString("Level")&&!"".equals(json.getString("Level").trim())){
				editor.putInt(EntitySp.LEVEL,Integer.parseInt(json.getString("Level")));
			}else{
				editor.putInt(EntitySp.LEVEL,1);
			}
			// Clearing NAME is what marks a farmer for the consult branch in the menu grid.
			editor.putString(EntitySp.NAME, "");
			editor.putString(EntitySp.LASTLOGINTIME, json.getString("LastLoginTime"));
			editor.putString(EntitySp.DISCOUNTRATE, json.getString("DiscountRate"));
			// commit writes synchronously; here it runs on the main thread inside onPostExecute.
			editor.commit();
		}else if("zhuanjia".equals(resultStr)){
			JSONObject json = jo.optJSONArray("data").optJSONObject(0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(EntitySp.USERID, Integer.parseInt(json.getString("id")));
			editor.putString(EntitySp.USERNAME, json.getString("Username"));
			// NAME is non-empty only for experts, and the same Name also fills REALNAME below.
			editor.putString(EntitySp.NAME, json.getString("Name"));
			editor.putString(EntitySp.PHOTO, json.getString("Photo"));
			editor.putString(EntitySp.INTEGRALBBS, "");
			editor.putBoolean(EntitySp.FIRSTLOGIN, false);
			editor.putString(EntitySp.PLANTSTYPE, "");
			editor.putString(EntitySp.NICKNAME, "");
			editor.putString(EntitySp.IDCARD, "");
			editor.putString(EntitySp.UPDATETIME, "");
			editor.putString(EntitySp.REALNAME, json.getString("Name"));
			editor.putString(EntitySp.PROVINCE, "");
			editor.putString(EntitySp.COUNTRY, "");
			editor.putString(EntitySp.CITY, "");
			editor.putString(EntitySp.DETAIL, "");
			editor.putString(EntitySp.BALANCE, "");
			editor.putString(EntitySp.PLANTSAREA, "");
			editor.putString(EntitySp.GENDER, "");
			editor.putString(EntitySp.ISVIP, "");
			editor.putString(EntitySp.LOCALIMG, "");
			// Experts are always stored at level 1. INTEGRALMALL, ISHIDDEN, LASTLOGINTIME and
			// DISCOUNTRATE are not written in this branch, so earlier values for those keys
			// remain.
			editor.putInt(EntitySp.LEVEL,1);
			editor.commit();
		}
		return resultStr;
	}
	//加载图片信息
	private void initData() {
		// loadBitmap returns a bitmap right away or null. On null the placeholder R.drawable.first
		// is shown, and when the callback runs it puts the bitmap on the captured image.
		AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < images.size(); i++) {
			final ImageView image = new ImageView(this);
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(
					image,EntitySp.IMAGEPATH + images.get(i),
					new AsyncBitmapLoader.ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							image.setImageBitmap(bitmap);
						}
					});
			Log.i("msg", EntitySp.IMAGEPATH + images.get(i));
			if (bitmap == null) {
				image.setImageResource(R.drawable.first);
			} else {
				image.setImageBitmap(bitmap);
			}
			// FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews.add(image);
		}

		dots = new ArrayList<View>();
		// One dot per image is added to the R.id.dot layout, and the dot at currentItem starts
		// focused.
		for (int i = 0; i < images.size(); i++) {
			// 动态生成小圆点，同时添加进去
			ImageView imageView = new ImageView(this);
			imageView.setPadding(0, 6, 8, 8);
			if (i == currentItem) {
				imageView.setBackgroundResource(R.drawable.dot_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) findViewById(R.id.dot)).addView(imageView);
			dots.add(imageView);
		}

		vp = (ViewPager) findViewById(R.id.vp);
		// The adapter reads images and imageViews, so both are complete before it is set.
		vp.setAdapter(new MyAdapter());
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Holds the dot focused last, so each selection only changes two dots. For example,
			// moving from 0 to 1 resets dot 0, focuses dot 1 and stores 1.
			private int oldPosition = 0;

			@Override
			public void onPageSelected(int position) {
				// Storing the page the user swiped to lets the auto-advance continue from there.
				currentItem = position;
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there and is allowed
	 * to change the ViewPager.
	 */
	private Handler handle = new Handler() {
		 
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            vp.setCurrentItem(currentItem);
        }
    };
	class myTask implements Runnable {

		@Override
		public void run() {
			// 广告图片尚未加载时跳过本次切换
			if (vp == null || imageViews == null || imageViews.isEmpty()) {
				return;
			}
			synchronized (vp) {
				// The index wraps around: with three images, 2 becomes (2+1)%3 = 0. The increment
				// and the post happen together under vp's monitor.
				currentItem = (currentItem + 1) % imageViews.size();
				handle.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}

	}
	/**
	 * Serves the prebuilt imageViews as pages. instantiateItem attaches the view at a position and
	 * returns it as its key, isViewFromObject compares by identity, and destroyItem detaches it.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count comes from images while the pages come from imageViews, so the two lists
			// must stay the same length.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so nothing is handed to restoreState.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imageViews.get(arg1));
			return imageViews.get(arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}
}
