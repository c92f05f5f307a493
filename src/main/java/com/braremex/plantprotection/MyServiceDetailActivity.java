/*
 * Shows the details of one service order, taking its name, price, area, order number, time, state
 * and crop from the launching intent's extras, and the user's name, level and photo from the
 * "login" preferences. The total cost is worked out on the spot from price and area, and the only
 * action is closing the screen.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;

/*
 * 订单详情页面
 */
public class MyServiceDetailActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	
	private ImageView loan_img,loan_level;
	private TextView loan_name,service_num,service_name,service_type,service_price,
			service_area,service_state,service_time,service_total;
	private LinearLayout layout1;
	
	private TextView last;
	private LinearLayout firstBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myservice_detail);

		TextView center=(TextView) findViewById(R.id.center);
		center.setText("订单详情");
		
		last=(TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		sp=getSharedPreferences("login", MODE_PRIVATE);
		
		loan_img=(ImageView) findViewById(R.id.loan_img);
		loan_name=(TextView) findViewById(R.id.loan_name);		
		loan_level=(ImageView) findViewById(R.id.loan_level);
		service_num=(TextView) findViewById(R.id.service_num);
		service_name=(TextView) findViewById(R.id.service_name);
		service_type=(TextView) findViewById(R.id.service_type);
		service_price=(TextView) findViewById(R.id.service_price);
		service_area=(TextView) findViewById(R.id.service_area);
		layout1=(LinearLayout) findViewById(R.id.layout1);
		service_state=(TextView) findViewById(R.id.service_state);
		service_time=(TextView) findViewById(R.id.service_time);
		service_total=(TextView) findViewById(R.id.service_total);
		
		// The extras must carry price and area as numeric strings, since both are parsed as floats
		// below.
		Intent intent=this.getIntent();	
		Bundle bundle=intent.getExtras();	
	
		service_name.setText(bundle.getString("name"));
		service_price.setText(bundle.getString("price")+"元/亩");
		service_area.setText(bundle.getString("area")+"亩");
		// Total is price times area as floats; for example price "12.5" and area "4" give 50.0元.
		service_total.setText((Float.parseFloat(bundle.getString("price"))*Float.parseFloat(bundle.getString("area")))+"元");
		service_num.setText(bundle.getString("orderNumber"));
		service_time.setText(bundle.getString("time"));
		service_state.setText(bundle.getString("state"));
		service_type.setText(bundle.getString("plant"));

		loan_name.setText(sp.getString(EntitySp.REALNAME, ""));
		// Levels 1 to 4 each pick their own icon; any other stored level uses icon_dj05, and a
		// missing level counts as 1.
		if(sp.getInt(EntitySp.LEVEL, 1)==1)
		{
			loan_level.setImageResource(R.drawable.icon_dj01);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==2)
		{
			loan_level.setImageResource(R.drawable.icon_dj02);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==3)
		{
			loan_level.setImageResource(R.drawable.icon_dj03);
		}
		else if(sp.getInt(EntitySp.LEVEL, 1)==4)
		{
			loan_level.setImageResource(R.drawable.icon_dj04);
		}
		else{
			loan_level.setImageResource(R.drawable.icon_dj05);
		}

		final ChangeRoundUtil crutil=new ChangeRoundUtil();  //图片圆角处理
		// With a stored photo name the image is loaded from IMAGEPATH plus that name; otherwise
		// the expert placeholder is used.
		if((sp.getString(EntitySp.PHOTO, "")!=null)&&(!"".equals(sp.getString(EntitySp.PHOTO, "")))){			
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmap_user=asyncBitmapLoader.loadBitmap(loan_img,EntitySp.IMAGEPATH+sp.getString(EntitySp.PHOTO, ""),
					new AsyncBitmapLoader.ImageCallBack(){
	
						@Override
						public void imageLoad(ImageView v, Bitmap bitmap) {
							loan_img.setImageBitmap(bitmap);
						}
				
			});		
			// A bitmap returned directly is rounded before display; one delivered later through
			// the callback is set as it is, and until then the placeholder shows.
			if(bitmap_user==null)
				loan_img.setImageResource(R.drawable.expert);
			else {
				bitmap_user = crutil.toRoundBitmap(bitmap_user);		//转成圆图
				loan_img.setImageBitmap(bitmap_user);
			}
		}else
			loan_img.setImageResource(R.drawable.expert);
		
	}

	/*
	 * 按钮监控点击事件
	 */
	public void onClick(View v) {
		// Only the back control is handled, and it closes the screen.
		switch(v.getId())
		{
		case R.id.fore://返回
			MyServiceDetailActivity.this.finish();
			break;
		default:
			break;
		}
	}
}
