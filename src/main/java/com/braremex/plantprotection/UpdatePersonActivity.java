/*
 * Shows the logged-in user's profile for editing, filling each field from the "login" shared
 * preferences, and lets the user pick up to three plant types from a list loaded from the server.
 * On creation LoadAsyncTask posts the "plantType" action and fills types; until that succeeds,
 * tapping the plant-type row does nothing. Submit checks connectivity and required fields, then
 * MyAsyncTask posts the "updatePerson" action with the edited values. Only a "success" reply
 * writes the edited values back to the preferences and moves on to PersonMessageActivity; every
 * other reply just shows a toast.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.Check;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePersonActivity extends Activity implements View.OnClickListener {

	private TextView last;
	private LinearLayout firstBtn;
	private EditText name;
	private EditText nickname;
	private EditText idCard;
	private EditText phone;
	private EditText address;
	private EditText plantarea;
	private EditText username;
	private TextView type;
	private EditText balance;
	private EditText level;
	private EditText shop;
	private EditText bbs;
	private Button submit;
	/**
	 * Plant type names in the reply's order, null until the load succeeds; used both as the dialog
	 * items and to build the label text.
	 */
	private String[] types;
	/**
	 * Parallel to types: which items are ticked in the picker dialog that is currently open.
	 */
	private boolean[] checkedItems;
	private SharedPreferences sp;
	/**
	 * Comma-joined picked types built on confirm, e.g. "A,B,"; the trailing comma is cut off
	 * before the text reaches the label.
	 */
	private String stype="";
	private Context context=this;
	/**
	 * Number of ticked items in the open dialog, kept by the tick listener; it can exceed three
	 * because the listener only warns.
	 */
	private int count=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_person_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The load only touches types and its own dialog, and its result arrives on the UI thread
		// after onCreate has found all the views.
		LoadAsyncTask myTask = new LoadAsyncTask(this);
		myTask.execute("");
		sp=getSharedPreferences("login", Context.MODE_PRIVATE);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("修改用户信息");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(0);
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		name = (EditText) findViewById(R.id.name);
		name.setText(sp.getString(EntitySp.REALNAME, ""));
		nickname = (EditText) findViewById(R.id.nickname);
		nickname.setText(sp.getString(EntitySp.NICKNAME, ""));
		phone = (EditText) findViewById(R.id.phone);
		phone.setText(sp.getString(EntitySp.PHONE, ""));
		address = (EditText) findViewById(R.id.address);
		address.setText(sp.getString(EntitySp.DETAIL, ""));
		type = (TextView) findViewById(R.id.type);
		type.setText(sp.getString(EntitySp.PLANTSTYPE, ""));
		plantarea = (EditText) findViewById(R.id.plantarea);
		plantarea.setText(sp.getString(EntitySp.PLANTSAREA, ""));
		idCard = (EditText) findViewById(R.id.idCard);
		idCard.setText(sp.getString(EntitySp.IDCARD, ""));
		type.setOnClickListener(this);
		balance = (EditText) findViewById(R.id.balance);
		// Shown from preferences with "0" defaults; submit never sends or saves these.
		balance.setText(sp.getString(EntitySp.BALANCE, "0"));
		level = (EditText) findViewById(R.id.level);
		// Stored level with the suffix appended, e.g. level 3 shows "3星农友"; an unset level shows
		// 1.
		level.setText(sp.getInt(EntitySp.LEVEL, 1)+"星农友");
		shop = (EditText) findViewById(R.id.shop);
		shop.setText(sp.getString(EntitySp.INTEGRALMALL, "0"));
		bbs = (EditText) findViewById(R.id.bbs);
		bbs.setText(sp.getString(EntitySp.INTEGRALBBS, "0"));
		username = (EditText) findViewById(R.id.username);
		username.setText(sp.getString(EntitySp.USERNAME, ""));
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.type:
			// plant types are not available if loading them failed
			if (types == null) {
				break;
			}
			// Every opening starts from an empty selection. Earlier choices are not pre-checked,
			// stype is rebuilt from scratch and count starts from zero, also after Back or an
			// outside tap closed the last dialog.
			stype="";
			count=0;
			checkedItems=new boolean[types.length];
			for (int i = 0; i < types.length; i++) {
				checkedItems[i]=false;
			}
			new AlertDialog.Builder(this)
					.setTitle("请选择种植品种(最多可选三项)")
					.setMultiChoiceItems(types, checkedItems,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int which, boolean isChecked) {
									// Tracking ticks by index keeps checkedItems in step with the
									// dialog; count moves by one per tick or untick, so ticking A
									// and then unticking A leaves it at 0.
									checkedItems[which]=isChecked;
									if (isChecked) {
										count+=1;
									} else {
										count-=1;
									}
									
									// Only a warning: the tick stays and the dialog stays open,
									// and the limit is applied on confirm.
									if(count>3){
										Toast.makeText(UpdatePersonActivity.this, "最多只能选三项", Toast.LENGTH_SHORT).show();
									}
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                     public void onClick(DialogInterface dialog, int which) {
			                    	 // Joins ticked names in list order with a trailing comma, so
			                    	 // ticking the second and then the first of ["A","B","C"]
			                    	 // gives "A,B,".
			                    	 for (int i = 0; i < checkedItems.length; i++) {
										if(checkedItems[i]){
											stype+=types[i]+",";
										}
									}
			                    	 // With more than three ticked, the label keeps its previous
			                    	 // text, so the whole pick is dropped rather than truncated.
			                    	 if(count<=3) {
			                    		 // No ticks, or an empty type list, clears the label;
			                    		 // otherwise the last comma is cut, turning "A,B," into
			                    		 // "A,B".
			                    		 if(checkedItems.length==0||stype.length()==0){
			                    			 type.setText("");
			                    			 stype="";
			                    		 }else{
			                    			 type.setText(stype.substring(0, stype.length() - 1));
			                    		 }
			                    	}
			                    	 // Reset here and on cancel so that counting starts from zero
			                    	 // again.
			                    	 count=0;
			                     }
			             }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			                     public void onClick(DialogInterface dialog, int which) {
			                    	 count=0;
			                     }
			             })
			             .show();
			break;
		case R.id.submit:
			// Connectivity is checked first, so with no network none of the field checks run.
			boolean networkState=NetworkDetector.detect(this);
			if(networkState){
				// Fields are checked in this order and only the first failure is shown; address
				// and plant area may be left empty.
				if(name.getText().toString().trim()==null||"".equals(name.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
				}else if(username.getText().toString().trim()==null||"".equals(username.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
				}else if(nickname.getText().toString().trim()==null||"".equals(nickname.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				}else if(phone.getText().toString().trim()==null||"".equals(phone.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else if(!Check.isPhone(phone.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				}else if(idCard.getText().toString().trim()==null||"".equals(idCard.getText().toString().trim())){
					Toast.makeText(UpdatePersonActivity.this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
				}else{
					MyAsyncTask myTask = new MyAsyncTask(this);
					myTask.execute("");
				}
			}else{
				Toast.makeText(UpdatePersonActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity at once and consumes the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class LoadAsyncTask extends AsyncTask<String, Integer, String> {
		
		Context myContext;
		ProgressDialog dialog;

		public LoadAsyncTask(Context context) {
			myContext = context;
			// Shown as soon as the task is built; setCancelable(false) overrides the cancelable
			// flag passed to show, so Back cannot dismiss the spinner.
			dialog = ProgressDialog.show(UpdatePersonActivity.this, "",
					"正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			// Any failure in the request or the pause is swallowed, leaving the reply null or as
			// fetched; the sleep delays onPostExecute by about a second.
			try {
				resultData = InitLoadData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				// A null or non-JSON reply makes parsing throw and lands in the catch branch.
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					JSONArray array = jo.optJSONArray("data");
					// types is replaced before the loop, so an element without "PlantType" throws
					// into the catch branch with the array only partly filled.
					types=new String[array.length()];
					for (int i=0;i<array.length();i++) {
						JSONObject json = array.optJSONObject(i);
						types[i]=json.getString("PlantType");
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UpdatePersonActivity.this, "获取种植类别数据失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(UpdatePersonActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// Runs on every path; the isShowing guard makes it do nothing when the catch branch
			// has already dismissed the dialog.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		protected String InitLoadData() {
			List<NameValuePair> parameter = new ArrayList<NameValuePair>();
			parameter.add(new BasicNameValuePair("action", "plantType"));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, parameter);
			Log.i("msg", result);
			return result;
		}
	}
	
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		
		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(UpdatePersonActivity.this, "",
					"正在提交数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					// Saves exactly the fields that InitData sent, from the views' current text;
					// commit writes synchronously before the next screen opens.
					SharedPreferences.Editor edit = sp.edit();
					edit.putString(EntitySp.PLANTSTYPE, type.getText().toString());
					edit.putString(EntitySp.NICKNAME, nickname.getText().toString());
					edit.putString(EntitySp.IDCARD, idCard.getText().toString());
					edit.putString(EntitySp.REALNAME, name.getText().toString());
					edit.putString(EntitySp.DETAIL, address.getText().toString());
					edit.putString(EntitySp.PLANTSAREA, plantarea.getText().toString());
					edit.putString(EntitySp.PHONE, phone.getText().toString());
					edit.putString(EntitySp.USERNAME, username.getText().toString());
					edit.commit();
					Toast.makeText(UpdatePersonActivity.this, "修改用户信息成功", Toast.LENGTH_SHORT).show();
					// Finishing after starting the profile screen removes this form from the back
					// stack.
					Intent intent=new Intent(UpdatePersonActivity.this,PersonMessageActivity.class);
					startActivity(intent);
					finish();
				}else if ("fail".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "修改用户失败", Toast.LENGTH_SHORT).show();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "修改用户失败，网络连接超时", Toast.LENGTH_SHORT).show();
				}else if ("existUsername".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "修改失败，用户名已使用", Toast.LENGTH_SHORT).show();
				}else if ("existTel".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "修改失败，手机号已使用", Toast.LENGTH_SHORT).show();
				}else if ("existIdNumber".equals(resultStr)) {
					Toast.makeText(UpdatePersonActivity.this, "修改失败，身份证已使用", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(UpdatePersonActivity.this, "修改用户失败，注册出现异常", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(UpdatePersonActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		protected String InitData() {
			String realname=name.getText().toString();
			List<NameValuePair> parameter = new ArrayList<NameValuePair>();
			// A missing user id is sent as "0".
			parameter.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
			parameter.add(new BasicNameValuePair("realName", realname));
			parameter.add(new BasicNameValuePair("nickName", nickname.getText().toString()));
			parameter.add(new BasicNameValuePair("phone", phone.getText().toString()));
			parameter.add(new BasicNameValuePair("address", address.getText().toString()));
			// Sends the label text, which is either the comma-joined types from the last confirm
			// or the value loaded from preferences.
			parameter.add(new BasicNameValuePair("plantType", type.getText().toString()));
			parameter.add(new BasicNameValuePair("plantArea", plantarea.getText().toString()));
			parameter.add(new BasicNameValuePair("idCard", idCard.getText().toString()));
			parameter.add(new BasicNameValuePair("username", username.getText().toString()));
			parameter.add(new BasicNameValuePair("action", "updatePerson"));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, parameter);
			Log.i("msg", result);
			return result;
		}
	}
	
}
