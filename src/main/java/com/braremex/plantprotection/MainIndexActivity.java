/*
 * Hosts four child activities as tabs in a TabHost whose own tab strip is hidden, so four custom
 * buttons from the layout do all the switching. onCreate adds the tabs in a fixed order: 0 is the
 * menu, 1 is orders, 2 is friends and 3 is personal. onClick maps each button id to one of those
 * indices, so the tab order and the switch cases must change together. selectBtn remembers the
 * highlighted button, and a back press only finishes the screen if it comes within two seconds of
 * the previous one.
 */
package com.braremex.plantprotection;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

public class MainIndexActivity extends TabActivity implements View.OnClickListener{
	private TabWidget tabs;
	private TabHost th=null;
	private Button firstBtn,shopBtn,friendBtn,personalBtn;
	/**
	 * The one button currently shown as selected; onClick swaps it for the clicked view.
	 */
	private View selectBtn=null;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		th = this.getTabHost();// 获取TabHost
		th.setup();
		th.setBackgroundResource(R.color.white);
		// With the built-in indicators gone, the radio_button views are the only way to change
		// tabs.
		th.getTabWidget().setVisibility(View.GONE);
		th.addTab(th.newTabSpec("首页").setIndicator("首页")
				.setContent(new Intent(this, MenuActivity.class)));
		Intent intent = new Intent(this, OrderActivity.class);
		Bundle bundle = new Bundle();
		// OrderActivity and FriendActivity get "type" 0 here, while MenuActivity opens
		// FriendActivity with type 1.
		bundle.putInt("type", 0);
		intent.putExtras(bundle);
		th.addTab(th.newTabSpec("商城订单").setIndicator("商城订单")
				.setContent(intent));
		intent = new Intent(this, FriendActivity.class);
		bundle = new Bundle();
		bundle.putInt("type", 0);
		intent.putExtras(bundle);
		th.addTab(th.newTabSpec("农友").setIndicator("农友")
				.setContent(intent));
		th.addTab(th.newTabSpec("个人中心").setIndicator("个人中心")
				.setContent(new Intent(this, PersonalActivity.class)));
		tabs = (TabWidget) findViewById(android.R.id.tabs);
		// radio_button0 starts selected to match setCurrentTab(0) below.
		selectBtn = findViewById(R.id.radio_button0);
		selectBtn.setSelected(true);
		th.setCurrentTab(0);
		firstBtn=(Button)findViewById(R.id.radio_button0);
		shopBtn=(Button)findViewById(R.id.radio_button1);
		friendBtn=(Button)findViewById(R.id.radio_button2);
		personalBtn=(Button)findViewById(R.id.radio_button3);
		shopBtn.setOnClickListener(this);
		friendBtn.setOnClickListener(this);
		personalBtn.setOnClickListener(this);
		firstBtn.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// Each case index must match the position its activity was added with addTab in onCreate.
		switch(v.getId()){
		case R.id.radio_button0:
			th.setCurrentTab(0);
			break;
		case R.id.radio_button1:
			th.setCurrentTab(1);
			break;
		case R.id.radio_button2:
			th.setCurrentTab(2);
			break;
		case R.id.radio_button3:
			th.setCurrentTab(3);
			break;
		}
		// The previous button is cleared before v is marked, so exactly one button stays
		// highlighted.
		if (selectBtn != null) {
			selectBtn.setSelected(false);
		}
		v.setSelected(true);
		selectBtn = v;
	}
	/** 再按一次退出程序 */
	long exit = 0;

	/**
	 * The first back press stores the time and shows a toast, and a second press within 2000 ms
	 * finishes the activity. For example, a press at 10000 then one at 11500 gives a difference of
	 * 1500, so it finishes; a press at 12500 gives 2500, so it toasts again and resets. Since exit
	 * starts at 0, the first press always toasts, and both branches consume the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - exit > 2000) {
				Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
				exit = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
