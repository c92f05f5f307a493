/*
 * Shows one product's details and lets the user pick a spec, a quantity, a payment and a pickup
 * method and a pickup site, then posts the choice to the "Admin" endpoint as a cart entry.
 * onCreate reads the product from the launching Intent's extras and starts MyAsyncTask, which
 * fills the shared sites list that the address button later hands to the map screen. Per-spec
 * prices come from the full-width-comma lists in the forePrice and tag extras. The spec dialog
 * keeps selectPrice and yuanPrice current, and PutAsyncTask sends them with the quantity. The
 * login SharedPreferences supply the VIP flag, discount rate, user id, password and the site
 * picked on the map.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.dto.SiteDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every clickable view on the screen registers this activity as its listener, so all taps are
 * routed by view id through the single onClick switch.
 */
public class GoodsItemActivity extends Activity implements View.OnClickListener{
	protected static final int UPDATE_TEXT = 0;
	private List<GoodsDTO> Goods;
	private ImageView goods_image;
	private TextView goods_title;
	private TextView goods_fore_price;
	private TextView goods_price;
	private RelativeLayout goods_explain;
	private ImageView goods_arrow; 
	/**
	 * True while the details panel is expanded; toggled by taps on goods_explain.
	 */
	private boolean flag=false;
	private TextView goods_content;
	private LinearLayout goods_layout;
	private Button goods_submit;
	private Button reduce;
	private Button add;
	private Button goods_car;
	private TextView numEdit;
	private TextView last;
	private TextView tag;
	/**
	 * Spec names, indexed in step with prices: choosing tags[i] selects prices[i], clamped to the
	 * last price.
	 */
	private String[] tags;
	private String image;
	private SharedPreferences sp;
	private String spost="";
	private String sget="";
	private String stag="";
	private boolean isPassword = false;
	private String title;
	private String type;
	private String content;
	private String priceAll;
	private double price;
	private LinearLayout firstBtn;
	private int goodId;
	private String detail;
	
	private String sale;
	private String store;
	private String foreprice;
	/**
	 * List prices split from forePrice; prices[0] is the price shown before any spec is chosen.
	 */
	String[] prices;
	private String subTypeName;
	private String subSubName;
	private Button addTen;
	private Button reduceTen;
	private LinearLayout layout;
	
	private TextView addr_btn;
	private TextView zhifu;
	private TextView quhuo;
	private String [] zhifuType;
	private String [] quhuoType;
	/**
	 * Quantity, kept at 1 or more by the minus buttons and capped by store on the plus buttons;
	 * numEdit mirrors it and is what gets sent.
	 */
	private int num=1;
	private String updateTime;
	/**
	 * The extras must carry forePrice and tag strings, since both are split without a null check;
	 * the other string extras may be absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_item_activity);
		// sites must exist before the site task's onPostExecute appends to it, and before the
		// address button iterates it.
		initSite();
		// Runs in parallel with the rest of setup; until it finishes, sites is empty and the map
		// screen gets an empty data array.
		MyAsyncTask myTask=new MyAsyncTask(this);
		myTask.execute("");
		((TextView)findViewById(R.id.center)).setText("商品详情");
		last=(TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.white_car);
		last.setOnClickListener(this);
		firstBtn=(LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		layout=(LinearLayout)findViewById(R.id.layout);
		sp=this.getSharedPreferences("login", Context.MODE_PRIVATE);
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		title=bundle.getString("title");
		type=bundle.getString("typeName");
		content=bundle.getString("content");
		goodId=bundle.getInt("id");
		price=bundle.getDouble("price");
		image=bundle.getString("image");
		foreprice=bundle.getString("forePrice");
		subTypeName=bundle.getString("subTypeName");
		store=bundle.getString("store");
		priceAll=bundle.getString("priceAll");
		updateTime=bundle.getString("updateTime");
		sale=bundle.getString("sale");
		subSubName=bundle.getString("subSubName");
		detail=bundle.getString("detail");
		reduceTen=(Button)findViewById(R.id.reduceTen);
		reduceTen.setOnClickListener(this);
		addTen=(Button)findViewById(R.id.addTen);
		addTen.setOnClickListener(this);
		addr_btn=(TextView)findViewById(R.id.addr_btn);
		addr_btn.setOnClickListener(this);
		goods_image=(ImageView)findViewById(R.id.goods_image);

		// A null or blank image name shows the bundled placeholder instead of requesting a URL
		// built from only the image path prefix.
		if(image==null||"".equals(image.trim())){
			goods_image.setImageResource(R.drawable.floaw);
		}else{
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bmp = asyncBitmapLoader.loadBitmap(goods_image, EntitySp.IMAGEPATH+image, 
		            new AsyncBitmapLoader.ImageCallBack() {  
		                @Override  
		                public void imageLoad(ImageView imageView, 
		                Bitmap bitmap) {  
		                	goods_image.setImageBitmap(bitmap);  
		                }  
		            });
		            // A null return leaves the placeholder in place until the callback delivers
		            // the bitmap; a non-null bitmap is shown at once.
		            if(bmp == null)   
		            	goods_image.setImageResource(R.drawable.floaw);  
		            else  
		            	goods_image.setImageBitmap(bmp);  
		}
		goods_image.setScaleType(ImageView.ScaleType.FIT_XY);
		goods_image.setOnClickListener(this);
		goods_title=(TextView)findViewById(R.id.goods_title);
		goods_title.setText(title+"("+type+")");
		goods_fore_price=(TextView)findViewById(R.id.goods_fore_price);
		goods_price=(TextView)findViewById(R.id.goods_price);	
		// Only the case-insensitive value "isVip" enables discounted pricing; a missing key falls
		// back to "notVip".
		vip = sp.getString(EntitySp.ISVIP, "notVip");
		
		
		// Prices are separated by the full-width comma, so "12.5，20" gives {"12.5","20"}, while
		// "12.5" gives a one-element array.
		if(!foreprice.contains("，")){
			prices=new String[1];
			prices[0]=foreprice;
		}else{
			prices=foreprice.split("，");
		}
		
		// VIPs see the first price times DISCOUNTRATE (default "1", i.e. no discount) as the
		// current price, above the struck-through list price; for example 20 × 0.9 = 18.0, passed
		// through Utils.switchDouble. Other users see only the list price, because
		// goods_fore_price is hidden.
		if("isVip".equalsIgnoreCase(vip)){
			goods_price.setText("现价:￥"+Utils.switchDouble((Double.parseDouble(prices[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")))));
			goods_fore_price.setText("原价:￥"+prices[0]);
			goods_fore_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			goods_fore_price.setText("价格:￥"+Double.parseDouble(prices[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")));
			goods_fore_price.setVisibility(View.GONE);
			goods_price.setText("价格:￥"+prices[0]);
		}
		
		
		goods_explain=(RelativeLayout)findViewById(R.id.goods_explain);
		goods_explain.setOnClickListener(this);
		goods_arrow=(ImageView)findViewById(R.id.goods_arrow);
		
		goods_layout=(LinearLayout)findViewById(R.id.goods_layout);
		goods_submit=(Button)findViewById(R.id.goods_submit);
		goods_submit.setOnClickListener(this);
		goods_content=(TextView)findViewById(R.id.goods_content);
		reduce=(Button)findViewById(R.id.reduce);
		reduce.setOnClickListener(this);
		add=(Button)findViewById(R.id.add);
		add.setOnClickListener(this);
		numEdit=(TextView)findViewById(R.id.num);
		goods_car=(Button)findViewById(R.id.goods_car);
		goods_car.setOnClickListener(this);
		tag=(TextView)findViewById(R.id.tag);
		tag.setOnClickListener(this);
		zhifu=(TextView)findViewById(R.id.zhifu);
		zhifu.setOnClickListener(this);
		quhuo=(TextView)findViewById(R.id.quhuo);
		quhuo.setOnClickListener(this);
		// tag must also use the full-width comma so its entries line up with the prices array.
		tags=bundle.getString("tag").split("，");
		// Defaults match the first spec, so the cart request has prices even before the spec
		// dialog changes them.
		yuanPrice = prices[0];
		selectPrice=Utils.switchDouble((Double.parseDouble(prices[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1"))));

		// Indexes matter: zhifu choice 1 asks for a password, and quhuo choice 0 shows the layout
		// section.
		zhifuType=new String[]{"货到付款","预付款支付"};
		quhuoType=new String[]{"自取","送货"};
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			Intent carIntent=new Intent(GoodsItemActivity.this,ShoppingCarActivity.class);
			startActivity(carIntent);
			break;

		case R.id.goods_image:
			Intent intent=new Intent();  
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Uri uri=Uri.parse(EntitySp.IMAGEPATH+image);	
			intent.setDataAndType(uri, "image/*");			
			startActivity(intent); 
			break;
		// Expanding rebuilds the text every time, so it always reflects the current field values;
		// collapsing only hides it.
		case R.id.goods_explain:
			if(flag==true){
				flag=false;
				goods_arrow.setImageResource(R.drawable.arrow_gray_top);
				goods_layout.setVisibility(View.GONE);
			}else{
				flag=true;
				goods_layout.setVisibility(View.VISIBLE);
				
				if (subSubName == null)
					subSubName = "";
				// Strips paragraph tags from detail in place, so later readers such as the order
				// screen also get the stripped text.
				if (detail.contains("<p>")) {
					detail = detail.replaceAll("<p>", "");
				}

				if (detail.contains("</p>")) {
					detail = detail.replaceAll("</p>", "");
				}
				String info = "销量:" + sale + "\r\n库存:" + store + "\r\n详情:" + detail
						+ "\r\n包邮价格:￥" + priceAll + "\r\n属于:" + type + "  " + subTypeName
						+ "  " + subSubName + "\r\n最后更新时间:" + updateTime;
				
				// Without a free-shipping price the whole text is rebuilt without that line,
				// rather than showing a "null" or empty price.
				if (priceAll == null || "".equals(priceAll)) {
					info = "销量:" + sale + "\r\n库存:" + store + "\r\n详情:" + detail
							+ "\r\n属于:" + type + "  " + subTypeName + "  " + subSubName
							+ "\r\n最后更新时间:" + updateTime;
				}
				
				goods_content.setText(info);
				
				goods_arrow.setImageResource(R.drawable.arrow_gray_bottom);
			}
			break;	
		// Only steps down when num exceeds 10, so the quantity never drops below 1: 11 becomes 1,
		// while 10 stays 10.
		case R.id.reduceTen:
			if(num>10){
				num-=10;
				numEdit.setText(num+"");
			}
			break;
		case R.id.reduce:
			if (num > 1) {
				num--;
				numEdit.setText(num + "");
			}
			break;
		// store must parse as an integer. For example, with store 15 and num 15, the check 16 > 15
		// shows the stock toast and leaves num unchanged.
		case R.id.add:
			if(num+1>Integer.parseInt(store)){
				Toast.makeText(this, "库存不足", Toast.LENGTH_SHORT).show();
			}else{
				num++;
				numEdit.setText(num+"");
			}
			break;
		// With store 15 and num 6, the check 16 > 15 refuses the step even though up to 9 more
		// would fit.
		case R.id.addTen:
			if(num+10>Integer.parseInt(store)){
				Toast.makeText(this, "库存不足", Toast.LENGTH_SHORT).show();
			}else{
				num+=10;
				numEdit.setText(num+"");
			}
			break;
		// Preselects index 0 and cannot be cancelled, so the user must pick a spec to close it.
		// The pick updates the label, both prices and the displayed price in the same way as
		// onCreate.
		case R.id.tag:
			new AlertDialog.Builder(GoodsItemActivity.this)
			.setSingleChoiceItems(tags,0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							tag.setText(tags[which]);
							// a spec past the last price takes the last price
							which = Math.min(which, prices.length - 1);
							yuanPrice = prices[which];
							selectPrice=Utils.switchDouble((Double.parseDouble(prices[which])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1"))));
							if("isVip".equalsIgnoreCase(vip)){
								goods_price.setText("现价:￥"+Utils.switchDouble((Double.parseDouble(prices[which])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")))));
								goods_fore_price.setText("原价:￥"+prices[which]);
								goods_fore_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
							} else {
								goods_fore_price.setText("价格:￥"+Double.parseDouble(prices[which])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")));
								goods_fore_price.setVisibility(View.GONE);
								goods_price.setText("价格:￥"+prices[which]);
							}
							dialog.dismiss();
						}
					}).setCancelable(false).show();
			break;
		// Choosing index 1 opens a second dialog that compares the typed password with the stored
		// PASSWORD. A mismatch clears the payment label, while a match keeps it; the first dialog
		// is dismissed either way.
		case R.id.zhifu:
			new AlertDialog.Builder(GoodsItemActivity.this)
			.setSingleChoiceItems(zhifuType,0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,final int which) {
							zhifu.setText(zhifuType[which]);
							if(which==1){
								final View view = LayoutInflater.from(GoodsItemActivity.this)
										.inflate(R.layout.input_password, null);
								new AlertDialog.Builder(GoodsItemActivity.this)
										.setTitle("请输入密码：")
										.setView(view)
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0,
															int arg1) {
														String password = ((EditText) view
																.findViewById(R.id.password))
																.getText().toString();
														if (!sp.getString(EntitySp.PASSWORD, "")
																.equals(password)) {
															zhifu.setText("");
															Toast.makeText(GoodsItemActivity.this,
																	"密码不正确", Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}).setCancelable(false).show();
							}
							dialog.dismiss();
						}
					}).setCancelable(false).show();
			break;
		// Pickup choice 0 shows the layout section and any other choice hides it; the label takes
		// the chosen text.
		case R.id.quhuo:
			new AlertDialog.Builder(GoodsItemActivity.this)
			.setSingleChoiceItems(quhuoType,0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,final int which) {
							if(which==0){
								layout.setVisibility(View.VISIBLE);
							}else{
								layout.setVisibility(View.GONE);
							}	
							quhuo.setText(quhuoType[which]);
							dialog.dismiss();
						}
					}).setCancelable(false).show();
			break;		
		case R.id.addr_btn:
			SharedPreferences.Editor editor=sp.edit();
			// Clears the stored site before opening the map, so onActivityResult reads only a site
			// written during this visit and otherwise reads "".
			editor.putString(EntitySp.SITE, "");
			editor.commit();
			Intent mapIntent=new Intent(this,BaidumapActivity.class);
			Bundle bundles=new Bundle();
			StringBuilder s=new StringBuilder();
			// Rebuilds the site list in the same keys MyAsyncTask parsed, with unquoted key names;
			// two sites give {"data":[{...},{...}]}, and no sites give {"data":[]}.
			s.append("{\"data\":[");
			 for(int i=0;i<sites.size();i++){
				 s.append("{");				
				 s.append("id:\""+sites.get(i).getSiteId()+"\",");	
				 s.append("Name:\""+sites.get(i).getSiteName()+"\",");	
				 s.append("Tel:\""+sites.get(i).getSiteTel()+"\",");	
				 s.append("LONG:\""+sites.get(i).getSiteLng()+"\",");	
				 s.append("LAT:\""+sites.get(i).getSiteLat()+"\",");	
				 s.append("Address:\""+sites.get(i).getSiteAddress()+"\"");					
				 s.append("},");	
			}
			// drop the trailing comma after the last site
			if(!sites.isEmpty()){
				s.deleteCharAt(s.length()-1);
			}
			s.append("]}");	
			bundles.putString("sites", s.toString());
			mapIntent.putExtras(bundles);
			// Request code 100 is the one onActivityResult matches.
			startActivityForResult(mapIntent,100);
			break;
		// A spec must be chosen first; the add-to-cart task shows its own progress dialog and
		// returns to the previous screen on success.
		case R.id.goods_car:
			if (tag.getText().toString() != null
					&& !"".equals(tag.getText().toString())) {
				PutAsyncTask myTask = new PutAsyncTask(this, false);
				myTask.execute("");
			} else {
				Toast.makeText(this, "请选择商品规格", Toast.LENGTH_SHORT).show();
			}
			break;
		// Same precondition and request as the cart button, but success opens the cart screen
		// instead of showing a toast.
		case R.id.goods_submit:
			if (tag.getText().toString() != null
					&& !"".equals(tag.getText().toString())) {
				PutAsyncTask myTask = new PutAsyncTask(this, true);
				myTask.execute("");
			} else {
				Toast.makeText(this, "请选择商品规格", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
	}

	private String siteAddress;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so leaving the map without a pick sets the button text to the
		// "" cleared before launch.
		if (requestCode == 100) {
			siteAddress=sp.getString(EntitySp.SITE, "");
			addr_btn.setText(siteAddress);
		}
	}
	
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean ret = false;  
	    // Back finishes this activity directly rather than going through the default key handling.
	    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {  
	        finish();
	        ret = true;  
	    } else {  
	        ret = super.onKeyDown(keyCode, event);  
	    }  
	  
	    return ret;  
	}
	/**
	 * Sends action "inputCar" with the quantity, spec and both prices; isSubmit only changes the
	 * progress dialog, the delay and what happens on success.
	 */
	class PutAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;

		boolean isSubmit;

		public PutAsyncTask(Context c, boolean isSubmit) {
			myContext = c;
			this.isSubmit = isSubmit;
			// Only the add-to-cart path shows a progress dialog; the submit path leaves dialog
			// null, which the null checks below allow for.
			if (!isSubmit) {
				dialog = ProgressDialog
						.show(GoodsItemActivity.this, "",
								"正在加入购物车," + "请稍等 …", true, true);
				dialog.setCancelable(false);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				result = InitData();
				// The one-second pause keeps the cart progress dialog visible; any exception is
				// swallowed and leaves result null.
				if (!isSubmit) {
					Thread.sleep(1000);
				}
			} catch (Exception e) {
			}
			return result;

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null or non-JSON result throws here and ends in the catch, which shows the
				// generic error toast.
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					if (isSubmit) {
						Intent intent = new Intent(GoodsItemActivity.this,
								ShoppingCarActivity.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(GoodsItemActivity.this, "成功加入购物车",
								Toast.LENGTH_SHORT).show();
						GoodsItemActivity.this.finish();
					}
				} else {
					// A result of "405" gets its own toast; any other non-success value shows the
					// add-to-cart failure toast.
					if ("405".equals(resultStr)) {
						Toast.makeText(GoodsItemActivity.this,
								"网络连接超时", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(GoodsItemActivity.this,
								"加入购物车失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} catch (Exception e) {
				Log.i("msg", "" + e);
				Toast.makeText(GoodsItemActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			// Runs on every path, so the dialog is always closed before this method returns.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}

		/**
		 * Quantity and spec are read from their views, so they match exactly what the user sees on
		 * screen.
		 */
		protected String InitData() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "inputCar"));
			params.add(new BasicNameValuePair("number", numEdit.getText()
					.toString() + ""));
			params.add(new BasicNameValuePair("goodsId", goodId + ""));
			params.add(new BasicNameValuePair("userId", sp.getInt(
					EntitySp.USERID, 0) + ""));
			params.add(new BasicNameValuePair("tag", tag.getText().toString()));
			// price is the discounted per-unit price of the chosen spec, and oldPrice is its list
			// price.
			params.add(new BasicNameValuePair("price", selectPrice));
			params.add(new BasicNameValuePair("oldPrice", yuanPrice));

			String url = "Admin";
			String result = NetworkService.getPostResult(url, params);
			Log.i("msg", result);
			return result;
		}

	}

	/**
	 * Current spec's discounted price and list price, set in onCreate and by the spec dialog, and
	 * read by PutAsyncTask.
	 */
	String selectPrice = "";
	String yuanPrice = "";

	/**
	 * Fetches the pickup sites with action "site" behind a non-cancellable progress dialog.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		public MyAsyncTask(Context c) {
			myContext=c;
				dialog = ProgressDialog.show(GoodsItemActivity.this, "",
						"正在获取数据," + "请稍等 …", true, true);
				dialog.setCancelable(false);
		}
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				 result=InitData();
				 // Keeps the loading dialog up for at least a second; failures are swallowed,
				 // leaving result null.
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
			try{
				JSONObject jo = new JSONObject(result);
				String resultStr=jo.getString("result");
				if("success".equals(resultStr)){
					// A missing data array makes array.length() throw, which the catch reports as
					// an unstable-network toast.
					JSONArray array=jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						SiteDTO site;
						JSONObject json = array.optJSONObject(i);
						site = new SiteDTO();
						site.setSiteId(json.getString("id"));
						site.setSiteName(json.getString("Name"));
						site.setSiteTel(json.getString("Tel"));
						site.setSiteLng(json.getString("LONG"));
						site.setSiteLat(json.getString("LAT"));
						site.setSiteAddress(json.getString("Address"));
						// Appends to the list created by initSite; the keys read here are the same
						// ones the address button writes back out.
						sites.add(site);
					}
							
				}else{
					if("405".equals(resultStr)){
						Toast.makeText(GoodsItemActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(GoodsItemActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					}
				}
				
			}catch(Exception e){
				Log.i("msg", ""+e);
				Toast.makeText(GoodsItemActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
			}
			// Closes the dialog after either outcome, including a failure already handled in the
			// catch.
			if(dialog!=null&&dialog.isShowing())
				dialog.dismiss();
			
		}
		protected String InitData(){
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action","site"));	
			String url="Admin";
			String result=NetworkService.getPostResult(url,params);
			Log.i("msg", result);
			return result;
		}
		
	}
	/**
	 * Posts action "submitOrder" with the quantity, pickup and payment labels, address and spec;
	 * on success it opens the order screen.
	 */
	class SubmitAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		public SubmitAsyncTask(Context c) {
			myContext=c;
				dialog = ProgressDialog.show(GoodsItemActivity.this, "",
						"正在提交," + "请稍等 …", true, true);
				dialog.setCancelable(false);
		}
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				 result=InitData();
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
			try{
				JSONObject jo = new JSONObject(result);
				String resultStr=jo.getString("result");
				if("success".equals(resultStr)){
					
					Toast.makeText(GoodsItemActivity.this, "提交订单成功", Toast.LENGTH_SHORT).show();
						
					// Clears the stored site so a later visit starts without a preselected
					// address.
					SharedPreferences.Editor editor=sp.edit();
					editor.putString(EntitySp.SITE, "");
					editor.commit();
					
					Intent intent=new Intent(GoodsItemActivity.this,OrderItemActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("title", title);
					bundle.putString("time", updateTime);
					bundle.putString("profile", detail);
					SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHH");
					// The order id is a ten-digit hour stamp followed by a random integer from
					// 10000 to 99999, since Math.random() × 90000 + 10000 truncates into that
					// range.
					bundle.putString("id", sdf.format(new Date())+(int)(Math.random() * (99999 - 10000 + 1) + 10000) );
					bundle.putString("image", image);
					// VIPPrice carries the raw price extra, while ComPrice passes the whole
					// unsplit forePrice list.
					bundle.putString("VIPPrice",price+"");
					bundle.putString("ComPrice", foreprice);
					bundle.putString("orderGetType",quhuo.getText().toString());
					bundle.putString("orderPostType", zhifu.getText().toString());
					bundle.putString("orderAddress", addr_btn.getText().toString());
					bundle.putInt("number", num);
					bundle.putString("tag", tag.getText().toString());
					intent.putExtras(bundle);
					startActivity(intent);
					GoodsItemActivity.this.finish();					
				}else{
					if("405".equals(resultStr)){
						Toast.makeText(GoodsItemActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(GoodsItemActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}
				}
				
			}catch(Exception e){
				Log.i("msg", ""+e);
				Toast.makeText(GoodsItemActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
			}
			if(dialog!=null&&dialog.isShowing())
				dialog.dismiss();
			
		}
		/**
		 * Unlike the cart request, this sends no prices; the server gets only the labels and ids.
		 */
		protected String InitData(){
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action","submitOrder"));	
			params.add(new BasicNameValuePair("number",numEdit.getText().toString()));	
			params.add(new BasicNameValuePair("get",quhuo.getText().toString()));	
			params.add(new BasicNameValuePair("post",zhifu.getText().toString()));	
			params.add(new BasicNameValuePair("goodsId",goodId+""));	
			params.add(new BasicNameValuePair("userId",sp.getInt(EntitySp.USERID, 0)+""));	
			params.add(new BasicNameValuePair("address",addr_btn.getText().toString()));	
			params.add(new BasicNameValuePair("tag",tag.getText().toString()));	
			
			String url="Admin";
			String result=NetworkService.getPostResult(url,params);
			Log.i("msg", result);
			return result;
		}
		
	}
	/**
	 * Set once in onCreate from ISVIP and compared case-insensitively to "isVip" wherever prices
	 * are shown.
	 */
	String vip = "";
	private List<SiteDTO> sites;
	/**
	 * Creates the empty list that MyAsyncTask fills and the address button reads.
	 */
	private void initSite(){
		sites=new ArrayList<SiteDTO>();
		
	}
}
