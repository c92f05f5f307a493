/*
 * Shows the title and detail of one service item passed from the list screen, and asks the user to
 * agree to its terms before ordering. Agreement is a toggle kept in isChecked and shown by
 * swapping the agree button's background. Submitting without it shows a reminder. With it, the
 * screen opens ServiceContentActivity with the item's id, plant and price, then finishes.
 */
package com.braremex.plantprotection.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.R;

public class TongActivity extends Activity implements OnClickListener {

	private TextView last;
	private LinearLayout firstBtn;
	private Button agree;
	private Button submit;
	/**
	 * The agree widget's background follows this flag, and submit reads only this flag, not the
	 * widget's state.
	 */
	private boolean isChecked = false;
	private TextView tvtitle;
	private TextView content;

	private String id,name,type,title,detail,subType,plant,price;//价格
	private TextView text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as ServicePlanActivity, where R.id.agree is a CheckBox. A CheckBox
		// is a Button, so the cast below holds.
		setContentView(R.layout.service_layout);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		id = bundle.getString("id");
		name = bundle.getString("name");
		type = bundle.getString("type");
		title = bundle.getString("title");
		subType = bundle.getString("subType");
		plant = bundle.getString("plant");
		price = bundle.getString("price");
		detail = bundle.getString("detail");

		TextView center = (TextView) findViewById(R.id.center);
		center.setText(name);
		
		last = (TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);
		
		firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		text = (TextView)findViewById(R.id.text);
		String father = bundle.getString("father");
		// The R.id.text label is replaced only for this one parent name. Other parents keep the
		// layout's text.
		if("作物全程解决方案".equals(father)){
			text.setText("我已阅读该解决方案");
		}
		 
		agree = (Button)findViewById(R.id.agree);
		agree.setOnClickListener(this);
		
		submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		submit.setText("申请加入");
		
		tvtitle = (TextView)findViewById(R.id.title);
		tvtitle.setText(title);
		
		content = (TextView)findViewById(R.id.content);
		content.setText(detail);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.agree:
			if(!isChecked){
				isChecked = true;
				agree.setBackgroundResource(R.drawable.checkbox_selected);
			}else {
				isChecked = false;
				agree.setBackgroundResource(R.drawable.checkbox_unselect);
			}
			break;
		case R.id.submit:
			if(!isChecked){
				Toast.makeText(this, "您是否同意该合同条款?", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this,ServiceContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("plant", plant);
				// ServiceContentActivity reads exactly these three extras from its bundle.
				bundle.putString("price", price);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes on its down event and is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
