/*
 * Shows one service plan's details from the launching Intent's extras and lets the user submit an
 * order for it. onCreate copies the extras into fields, loads the image, and fills the title, the
 * struck-through old price, the current price and a summary text. Tapping submit starts
 * MyAsyncTask. It posts the goods id and the stored login user id to the server off the main
 * thread, then shows a toast chosen by the JSON "result" field. The fore button closes the screen
 * and the last button opens PersonMessageActivity.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 服务方案:
 * 
 */
public class ServiceItemActivity extends Activity implements View.OnClickListener {

	private ImageView goods_image;
	private TextView goods_title;
	private TextView goods_fore_price;
	private TextView goods_price;
	private ImageView goods_arrow;
	private boolean flag = false;
	private LinearLayout goods_layout;
	private RelativeLayout goods_explain;
	private Button goods_submit;
	private TextView goods_content;
	private TextView last;
	private LinearLayout firstBtn;
	private List<GoodsDTO> Goods;
	private ListView listview;

	private String subTypeName;
	private int id;
	private String content;
	private String image;
	private String foreprice;
	private String priceAll;
	private String store;
	private String updateTime;
	private String sale;
	private String detail;

	/**
	 * Login preferences opened in onCreate; InitData reads the user id from here, so onCreate must
	 * have run before a submit.
	 */
	private SharedPreferences sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_item_activity);
		TextView centerTital = (TextView) this.findViewById(R.id.center);
		centerTital.setText("服务方案详情");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		sp = this.getSharedPreferences("login", Context.MODE_PRIVATE);

		Intent intent = getIntent();
		// Assumes the Intent carries extras; with none, b is null and every read below throws.
		Bundle b = intent.getExtras();
		String title = b.getString("title");
		String typeName = b.getString("typeName");
		content = b.getString("content");
		// Missing keys give null for the strings, 0 for id and 0.0 for price.
		id = b.getInt("id");
		double price = b.getDouble("price");
		image = b.getString("image");
		foreprice = b.getString("forePrice");
		subTypeName = b.getString("subTypeName");
		store = b.getString("store");
		priceAll = b.getString("priceAll");
		updateTime = b.getString("updateTime");
		sale = b.getString("sale");
		detail = b.getString("detail");

		this.goods_image = (ImageView) findViewById(R.id.goods_image);
		// A null or blank image name skips loading and shows the floaw drawable.
		if (image != null && !"".equals(image.trim())) {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(goods_image,
					EntitySp.IMAGEPATH + image,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							goods_image.setImageBitmap(bitmap);
						}
					});
			// A non-null return is shown at once, cropped to fill; otherwise the expert drawable
			// stands in until the callback sets the bitmap it receives.
			if (bitmap == null) {
				goods_image.setImageResource(R.drawable.expert);
			} else {
				goods_image.setImageBitmap(bitmap);
				goods_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else {
			goods_image.setImageResource(R.drawable.floaw);
		}
		this.goods_title = (TextView) findViewById(R.id.goods_title);
		goods_title.setText(title+"("+typeName+")");
		goods_fore_price = (TextView) findViewById(R.id.goods_fore_price);
		this.goods_fore_price.setText(foreprice);
		// Strikes the fore price through so it reads as the former price beside goods_price.
		goods_fore_price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		this.goods_price = (TextView) findViewById(R.id.goods_price);
		// The double prints with a decimal part, e.g. 12 becomes "12.0" and 12.5 stays "12.5".
		goods_price.setText(String.valueOf(price));
		this.goods_arrow = (ImageView) findViewById(R.id.goods_arrow);
		this.goods_layout = (LinearLayout) findViewById(R.id.goods_layout);
		this.goods_submit = (Button) findViewById(R.id.goods_submit);
		this.goods_submit.setOnClickListener(this);
		goods_content = (TextView) findViewById(R.id.goods_content);
		// Lines are joined with CRLF; any extra that was missing appears as the text "null", e.g.
		// "销量:null".
		String msg="销量:"+sale+"\r\n"+"库存:"+store+"\r\n"+"详情:"+content+"\r\n"+"包邮价格:￥"+priceAll+"\r\n"+"最后更新时间:"+updateTime;
		
		goods_content.setText(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goods_submit:
			// Each tap builds a new task whose constructor shows the progress dialog at once; the
			// "" argument is ignored by doInBackground.
			MyAsyncTask myTask = new MyAsyncTask(this);
			myTask.execute("");
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			Intent intent=new Intent(this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 提交订单数据
	class MyAsyncTask extends AsyncTask<String, Integer, String> {

		ProgressDialog dialog;
		Context myContext = null;

		public MyAsyncTask(Context context) {
			myContext = context;
			// The show call passes cancelable true, but the next line overrides it, so the dialog
			// stays up until onPostExecute dismisses it.
			dialog = ProgressDialog.show(ServiceItemActivity.this, "", "正在提交,请稍等 …", true,true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception from InitData is swallowed and leaves result null; the one-second
			// sleep keeps the dialog visible at least that long after a reply.
			String result = null;
			try {
				result = InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			return result;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);

			try {
				// A null or non-JSON result, or one without "result", throws and falls to the
				// catch. "success" and "405" get their own messages; any other value counts as a
				// failed submit.
				String results = new JSONObject(result).getString("result");
				if ("success".equals(results)) {
					Toast.makeText(ServiceItemActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				} else if("405".equals(results)){
					Toast.makeText(ServiceItemActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(ServiceItemActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ServiceItemActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				// Dismissing here and again below is harmless because both checks test isShowing
				// first.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}

		protected String InitData() {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request is the submitOrder action sent to the "Admin" path with goodsId and
			// userId as form pairs.
			nameValuePairs.add(new BasicNameValuePair("action", "submitOrder"));
			nameValuePairs
					.add(new BasicNameValuePair("goodsId", id + ""));
			nameValuePairs.add(new BasicNameValuePair(
					"userId", sp.getInt(EntitySp.USERID, 0) + ""));
			String url = "Admin";
			String result = "";
			result = NetworkService.getPostResult(url, nameValuePairs);
			Log.i("msg", result);
			return result;
		}

	}

}
