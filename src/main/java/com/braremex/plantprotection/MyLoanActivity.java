/*
 * Shows the details of one loan. Amount, decline, rate, time and state come from the launching
 * Intent's extras. The ID card, phone and real name come from the "login" SharedPreferences.
 * onCreate binds the views and fills them, and then the static showUser draws the user's level
 * icon and avatar from the same preferences. Only the fore button is handled, and it closes the
 * screen.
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

public class MyLoanActivity extends Activity implements View.OnClickListener {
	private TextView last,loan_idCard,loan_money,loan_decline,loan_rate,loan_phone,loan_name,loan_time,loan_state;
	private LinearLayout firstBtn;
	private ImageView loan_img,loan_level;
	private LinearLayout layout1;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myloan_activity);
        ((TextView)this.findViewById(R.id.center)).setText("贷款详情");
		//设置标志按钮不可见
		last = ((TextView) findViewById(R.id.last));
		last.setVisibility(View.GONE);
		
		firstBtn = ((LinearLayout) findViewById(R.id.fore));
		firstBtn.setOnClickListener(this);	
		// Read before the fields below because the ID card, phone, name, level and photo all come
		// from these preferences.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		loan_img = (ImageView) findViewById(R.id.loan_img);
		loan_name = (TextView) findViewById(R.id.loan_name);
		loan_level = (ImageView) findViewById(R.id.loan_level);
		loan_phone = (TextView) findViewById(R.id.loan_phone);
		loan_idCard = (TextView) findViewById(R.id.loan_idCard);
		loan_money = (TextView) findViewById(R.id.loan_money);
		loan_decline = (TextView) findViewById(R.id.loan_decline);
		loan_rate = (TextView) findViewById(R.id.loan_rate);
		
		layout1 = (LinearLayout) findViewById(R.id.layout1);
		loan_time = (TextView) findViewById(R.id.loan_time);
		loan_state = (TextView) findViewById(R.id.loan_state);
		
		Intent intent = this.getIntent();
    	Bundle bundle = intent.getExtras();
    	// Every value is read as a string and shown unchanged except the amount.
    	String smoney = bundle.getString("money");
    	String sdecline = bundle.getString("decline");
    	String srate = bundle.getString("rate");
    	String stime = bundle.getString("time");
    	String sstate = bundle.getString("state");
    	
    	loan_idCard.setText(sp.getString(EntitySp.IDCARD, ""));
    	// The amount gets a unit suffix, for example "5000" becomes "5000元".
    	loan_money.setText( smoney + "元");
    	loan_decline.setText(sdecline);
    	loan_rate.setText(srate);
    	loan_phone.setText(sp.getString(EntitySp.PHONE, ""));
    	loan_time.setText(stime);
    	loan_state.setText(sstate);
    	loan_name.setText(sp.getString(EntitySp.REALNAME, ""));
		
		// Static, so it depends only on the preferences and views passed in, not on the activity's
		// fields.
		showUser(sp, loan_img, loan_level);
	}

	/**
	 * 显示"login"配置里的等级图标和圆形头像, 保单详情(GuaranteeSlipActivity)也用它
	 */
	static void showUser(SharedPreferences sp, final ImageView loan_img, ImageView loan_level) {
		// The level defaults to 1 when the key is missing. Levels 1 to 4 pick icon_dj01 to
		// icon_dj04, and any other value picks icon_dj05.
		if(sp.getInt(EntitySp.LEVEL, 1) == 1){
			loan_level.setImageResource(R.drawable.icon_dj01);
		}else if(sp.getInt(EntitySp.LEVEL, 1) == 2){
			loan_level.setImageResource(R.drawable.icon_dj02);
		}else if(sp.getInt(EntitySp.LEVEL, 1) == 3){
			loan_level.setImageResource(R.drawable.icon_dj03);
		}else if(sp.getInt(EntitySp.LEVEL, 1) == 4){
			loan_level.setImageResource(R.drawable.icon_dj04);
		}
		else{
			loan_level.setImageResource(R.drawable.icon_dj05);
		}
		
		ChangeRoundUtil util = new ChangeRoundUtil();
		// Starts a download only when a photo name is stored; otherwise the default expert
		// drawable is shown.
		if(sp.getString(EntitySp.PHOTO, "") != null && !"".equals(sp.getString(EntitySp.PHOTO, ""))){
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmapManage = asyncBitmapLoader.loadBitmap(loan_img, EntitySp.IMAGEPATH + sp.getString(EntitySp.PHOTO, ""),
	            new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						// The delivered bitmap is set as it arrives, while a bitmap returned at
						// once goes through toRoundBitmap below.
						loan_img.setImageBitmap(bitmap);
     			}
             }
         );
			//需要首先下载图片
			if (bitmapManage == null) {
				loan_img.setImageResource(R.drawable.expert);
	        } else {
	        	loan_img.setImageBitmap(util.toRoundBitmap(bitmapManage));
	        }
		}else{
			loan_img.setImageResource(R.drawable.expert);
		}
	}
	 @Override
     public void onClick(View v) {
         // Only the fore id is matched; clicks from any other view do nothing.
         switch (v.getId()){
         case R.id.fore:
             finish();
             break;                
      }
	}
}
