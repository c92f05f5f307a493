/*
 * Shows the stored app version and, when the version row is tapped, starts a version check and
 * refreshes the label. The label reads the VERSION preference from the "login" store and shows
 * "V1.3" on creation if none is stored.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braremex.plantprotection.update.VersionCheck;
import com.braremex.plantprotection.util.EntitySp;

public class VersionActivity extends Activity implements View.OnClickListener {

	private TextView last;
	private LinearLayout firstBtn;
	private TextView version;
	private TextView code;
	private SharedPreferences sp;
	/**
	 * Built in a field initializer, so it receives the activity before onCreate has run.
	 */
	VersionCheck versionCheck = new VersionCheck(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_layout);
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("关于版本");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		code = (TextView) findViewById(R.id.code);
		version = (TextView) findViewById(R.id.version);
		version.setOnClickListener(this);
		code.setText("版本号:" + sp.getString(EntitySp.VERSION, "V1.3"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.version:
			versionCheck.startCheckVersion(2);
			// Re-read right after the check is started, so it shows whatever VERSION holds at that
			// moment, and an empty string rather than "V1.3" if nothing is stored.
			code.setText("版本号:" + sp.getString(EntitySp.VERSION, ""));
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
	
}
