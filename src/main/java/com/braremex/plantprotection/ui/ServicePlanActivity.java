/*
 * Shows the service_layout terms with a fixed title. It moves on to ServiceContentActivity only
 * after the agree checkbox is ticked. The back control and the back key both just finish.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.R;

public class ServicePlanActivity extends Activity implements OnClickListener {

	private TextView last;
	private LinearLayout firstBtn;
	private CheckBox agree;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_layout);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView center = (TextView) findViewById(R.id.center);
		center.setText("全程社会化服务,让农民更轻松");

		last = (TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);
		
		firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		agree = (CheckBox)findViewById(R.id.agree);
		
		submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		submit.setText("申请加入全程社会化服务");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.submit:
			// Without agreement a reminder toast shows and the user stays here. With agreement
			// this screen finishes, so back from the order form does not return to it.
			if(!agree.isChecked()){
				Toast.makeText(this, "您是否同意该合同条款?", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this,ServiceContentActivity.class);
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
