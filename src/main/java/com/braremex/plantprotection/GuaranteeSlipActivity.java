/*
 * Fills a read-only policy detail screen once, in onCreate, and offers only the back button;
 * nothing is sent or saved. The avatar and level images are drawn by MyLoanActivity.showUser from
 * the same login preferences.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braremex.plantprotection.util.EntitySp;

/**
* 保单详情: 险种、年龄、期限、保额、保费、内容、状态、时间来自intent的extras,
* 姓名、电话、身份证、等级和头像来自"login"配置
*/
public class GuaranteeSlipActivity extends Activity implements View.OnClickListener {
	private TextView last,slip_name,slip_phone,slip_card,slip_insurance,slip_age,slip_deadline,loan_er,loan_fei,slip_content,slip_state,slip_time;
	private LinearLayout firstBtn;
	private ImageView slip_img,slip_level;
	private LinearLayout layout1;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.guarantee_slip);
		((TextView)this.findViewById(R.id.center)).setText("保单详情");
		//设置标志按钮不可见
		last = ((TextView) findViewById(R.id.last));
		// Hiding the shared title bar's right-hand item leaves fore as the only clickable control.
		last.setVisibility(View.GONE);

		firstBtn = ((LinearLayout) findViewById(R.id.fore));
		firstBtn.setOnClickListener(this);
		// This is the same "login" file that LoginActivity fills after a successful login; a
		// missing key shows as empty text.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		layout1 = (LinearLayout) findViewById(R.id.layout1);
		slip_img = (ImageView) findViewById(R.id.slip_img);
		slip_name = (TextView) findViewById(R.id.slip_name);
		slip_level = (ImageView) findViewById(R.id.slip_level);
		slip_phone = (TextView) findViewById(R.id.slip_phone);
		slip_card = (TextView) findViewById(R.id.slip_card);
		slip_insurance = (TextView) findViewById(R.id.slip_insurance);
		slip_age = (TextView) findViewById(R.id.slip_age);
		slip_deadline = (TextView) findViewById(R.id.slip_deadline);
		loan_er = (TextView) findViewById(R.id.loan_er);
		loan_fei = (TextView) findViewById(R.id.loan_fei);
		slip_content = (TextView) findViewById(R.id.slip_content);
		slip_state = (TextView) findViewById(R.id.slip_state);
		slip_time = (TextView) findViewById(R.id.slip_time);

		Intent intent = this.getIntent();
		// The caller must supply extras; a key that is missing leaves its field empty.
		Bundle bundle = intent.getExtras();
		slip_insurance.setText(bundle.getString("type"));
		slip_age.setText(bundle.getString("age"));
		// The deadline is read from the key "decline".
		slip_deadline.setText(bundle.getString("decline"));
		// Amount and premium are read from the extras er and fei and shown in loan_er and
		// loan_fei.
		loan_er.setText(bundle.getString("er"));
		loan_fei.setText(bundle.getString("fei"));
		slip_content.setText(bundle.getString("content"));
		slip_state.setText(bundle.getString("state"));
		slip_time.setText(bundle.getString("time"));

		slip_name.setText(sp.getString(EntitySp.REALNAME, ""));
		slip_phone.setText(sp.getString(EntitySp.PHONE, ""));
		slip_card.setText(sp.getString(EntitySp.IDCARD, ""));

		// Shared with the loan screen, so both draw the user's avatar and level in the same way.
		MyLoanActivity.showUser(sp, slip_img, slip_level);
	}

	@Override
	public void onClick(View v) {
		// Only fore is registered, so every click that reaches here closes the screen.
		switch (v.getId()){
		case R.id.fore:
			finish();
			break;
		}
	}
}
