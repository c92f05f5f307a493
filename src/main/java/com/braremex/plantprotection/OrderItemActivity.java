/*
 * Shows one ordered product built entirely from the launching intent's extras, with no network
 * request. onCreate writes a multi-line summary into order_content, chooses the VIP or normal
 * price display from the "login" SharedPreferences, and loads the product image through
 * AsyncBitmapLoader. onClick handles close, opening PersonMessageActivity, calling the service
 * number and viewing the full image.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;

import java.util.List;

/**
 * 订单详情
 */
public class OrderItemActivity extends Activity implements View.OnClickListener{
	/* 第一个关闭按钮 */
	private LinearLayout firstBtn;
	/* 上一步按钮 */
	private TextView  last;
	private LinearLayout order_layout;
	private ImageView order_image;
	private TextView service_phone;
	private TextView order_forePrice;
	private TextView order_title;
	private EditText order_content;
	private TextView order_price;
	private RelativeLayout order_explain;
	private String content;
	private String image;
	private boolean flag=false;
	private ListView listview;
	private List<OrderDTO> order;
	private SharedPreferences sp;
	String[] strprice;
	//提交按钮
	private Button order_submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_item_activity);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		((TextView) findViewById(R.id.center)).setText("订单详情");
		last=(TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		Intent intent=getIntent();
		// getExtras() must be non-null and must hold "profile", "VIPPrice" and "ComPrice", because
		// all three are dereferenced or parsed below.
		Bundle bundle=intent.getExtras();
		String title=bundle.getString("title");
		String time=bundle.getString("time");
		String price=bundle.getString("VIPPrice");
		content=bundle.getString("profile");
		image=bundle.getString("image");
		String id = bundle.getString("id");
		order_image=(ImageView) findViewById(R.id.order_image);
		order_title=(TextView) findViewById(R.id.order_title);
		service_phone=(TextView)findViewById(R.id.service_phone);
		service_phone.setOnClickListener(this);
		order_title.setText(title);
		order_forePrice=(TextView) findViewById(R.id.order_forePrice);
		order_content=(EditText) findViewById(R.id.order_content);
		// The literal <p> and </p> tags are removed from the profile text so it reads as plain
		// text in the EditText.
		String detail = bundle.getString("profile");
		if(detail.contains("<p>")){
			detail=detail.replaceAll("<p>", "");
        }
		if(detail.contains("</p>")){
			detail=detail.replaceAll("</p>", "");
        }
		// The total is the quantity times the parsed VIPPrice as a float; for example, number 3
		// and VIPPrice "2.5" give 7.5. An unparsable price throws here.
		String value = "订单号:"+id+"\r\n"+"详情:"+detail+"\r\n"+"购买数量:"+bundle.getInt("number")+"\r\n"+"总价格:￥"+bundle.getInt("number")*Float.parseFloat(price)+"\r\n"+"购买规格:"+bundle.getString("tag")+"\r\n"+"取货方式:"+bundle.getString("orderGetType")+"\r\n"+"支付方式:"+bundle.getString("orderPostType")+"\r\n"+"配送点:"+bundle.getString("orderAddress")+"\r\n"+"下单时间:"+time;
		order_content.setText(value);
		order_price=(TextView) findViewById(R.id.order_price);
		// The VIP flag and discount rate come from the "login" preferences; without a flag the
		// user counts as "notVip", and without a rate the factor is "1".
		String vip = sp.getString(EntitySp.ISVIP, "notVip");
		// ComPrice may list several prices separated by the full-width comma "，"; only the first
		// entry, strprice[0], is shown.
		if(!bundle.getString("ComPrice").contains("，")){
			strprice=new String[]{bundle.getString("ComPrice")};
		}else{
			strprice=bundle.getString("ComPrice").split("，");
		}
		// For VIP users the current price is the first price times the discount rate, for example
		// 10 × 0.8 = 8.0, and the original price is shown struck through.
		if("isVip".equalsIgnoreCase(vip)){
			order_price.setText("现价:￥"+Double.parseDouble(strprice[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")));
			order_forePrice.setText("原价:￥"+strprice[0]);
			order_forePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG ); //中划线
		}else{
			// For other users this discounted text goes into a view that is then hidden, so only
			// order_price's undiscounted first price is visible.
			order_forePrice.setText("价格:￥"+Double.parseDouble(strprice[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")));
			order_forePrice.setVisibility(View.GONE);
			order_price.setText("价格:￥"+strprice[0]);
		}
		// The image is fetched only for a non-blank path; otherwise the floaw placeholder is used.
		if(image!=null&&!"".equals(image.trim())){
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// The callback sets order_image directly, since there is only one image view to update
			// on this screen.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(
					order_image, EntitySp.IMAGEPATH+image, new AsyncBitmapLoader.ImageCallBack() {
						
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							order_image.setImageBitmap(bitmap);
						}
					});
			// A null return means the download is pending, so the placeholder stays until
			// imageLoad replaces it.
			if (bitmap == null) {
				order_image
						.setImageResource(R.drawable.floaw);
			} else {
				order_image.setImageBitmap(bitmap);
			}
		}else{
			order_image
			.setImageResource(R.drawable.floaw);
		}
		order_image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Tapping the image opens EntitySp.IMAGEPATH + image in an external viewer through the
		// order_image case in onClick.
		order_image.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.fore:
			this.finish();
			break;
		case R.id.last:
			Intent intent=new Intent(OrderItemActivity.this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		// ACTION_CALL places the call to the shown number immediately and needs the CALL_PHONE
		// permission.
		case R.id.service_phone:
			Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ service_phone.getText().toString()));
			startActivity(dialIntent);
			break;
			case R.id.order_image:
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(EntitySp.IMAGEPATH + image), "image/*");
				startActivity(i);
				break;
			default:
				break;
		}
	}
	/**
	 * Back closes this screen directly; every other key goes to the default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				OrderItemActivity.this.finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
