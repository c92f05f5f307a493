/*
 * Collects delivery and payment choices for an order and posts it to the server. The cart values
 * arrive as intent extras, and the buyer's name and phone are prefilled from the "login"
 * preferences. At the same time, MyAsyncTask loads the list of pickup sites into sites. That list
 * is passed as a JSON-like string to BaidumapActivity, which reports the chosen site back through
 * the SITE preference key. Submitting checks the form and, for prepaid orders, the stored balance,
 * then runs SubmitAsyncTask; on success it lowers the local balance and closes the screen.
 */
package com.braremex.plantprotection.ui;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.BaidumapActivity;
import com.braremex.plantprotection.R;
import com.braremex.plantprotection.dto.SiteDTO;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick switch handles the back button, submit, and the pickup, address and payment fields,
 * all registered in onCreate and findId.
 */
public class PayActivity extends Activity implements View.OnClickListener {
	private TextView pay_address,pay_quhuo,pay_name,pay_phone,pay_zhifu,pay_total,pay_mail;
	private Button submit;
	private LinearLayout firstBtn,layout;
	private SharedPreferences sp;
	private List<SiteDTO> sites;
	/**
	 * The empty defaults are replaced in onCreate by Bundle.getString, which gives null for any
	 * extra the caller left out.
	 */
	private String ids="",nums="",tags="",total="",prices="",oldprice="",Mailprice="",Mailtext="",Nomailtext="";
	/**
	 * Index 0 of quhuoType shows the address row; index 1 of zhifuType is the prepaid option that
	 * triggers the password prompt and the balance check.
	 */
	private String[] zhifuType,quhuoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		
		((TextView)findViewById(R.id.center)).setText("资料填写");
		TextView last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(0);
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		// sites must exist before the task starts, because its onPostExecute appends to it on the
		// UI thread.
		sites = new ArrayList<SiteDTO>();
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		ids = bundle.getString("ids");
		nums = bundle.getString("nums");
		prices = bundle.getString("prices");
		tags = bundle.getString("tags");
		total = bundle.getString("total");
		oldprice = bundle.getString("oldprice");
		Mailprice = bundle.getString("Mailprice");
		Mailtext = bundle.getString("Mailtext");
		Nomailtext = bundle.getString("Nomailtext");
		
		zhifuType = new String[]{"货到付款","预付款支付"};
		quhuoType = new String[]{"自取","送货"};
		// These preferences hold the name, phone, balance, password, user id and chosen site read
		// throughout the activity.
		sp = this.getSharedPreferences("login",Context.MODE_PRIVATE);
		// findId must come after sp and the extras are set, since it reads the preferences and
		// parses total and Mailprice.
		findId();
	}
	
	private void findId(){
		pay_name = (TextView) findViewById(R.id.pay_name);
		pay_name.setText(sp.getString(EntitySp.REALNAME, ""));
		pay_phone = (TextView) findViewById(R.id.pay_phone);
		pay_phone.setText(sp.getString(EntitySp.PHONE, ""));
		pay_total = (TextView) findViewById(R.id.pay_total);
		pay_total.setText(total+"元");
		pay_quhuo = (TextView) findViewById(R.id.pay_quhuo);
		pay_quhuo.setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.layout);
		pay_address = (TextView) findViewById(R.id.pay_address);
		pay_address.setOnClickListener(this);
		pay_zhifu = (TextView) findViewById(R.id.pay_zhifu);
		pay_zhifu.setOnClickListener(this);
		pay_mail = (TextView) findViewById(R.id.pay_mail);
		// Both strings are parsed as doubles, so null or non-numeric extras throw here. Example:
		// total "120" and Mailprice "100" show Mailtext; total "80" shows Nomailtext.
		if(Double.parseDouble(total)>=Double.parseDouble(Mailprice)){
			pay_mail.setText(Mailtext);
		}else{
			pay_mail.setText(Nomailtext);
		}
		
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.submit:
			boolean networkState = NetworkDetector.detect(this);
			if (!networkState) {
				Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
			} else {
				// The checks run in order (pickup type, payment type, then address), and only the
				// first failure is shown as a toast.
				if(pay_quhuo.getText().toString() ==null || "".equals(pay_quhuo.getText().toString())){
					Toast.makeText(this, "请选择取货方式", Toast.LENGTH_SHORT).show();
				}else if(pay_zhifu.getText().toString() ==null || "".equals(pay_zhifu.getText().toString())){
					Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
				}else if("自取".equals(pay_quhuo.getText().toString()) && (pay_address.getText().toString() ==null || "".equals(pay_address.getText().toString()))){
					Toast.makeText(this, "请选择配送地点", Toast.LENGTH_SHORT).show();
				}else{
					// For prepaid orders the stored balance must cover the total. For example, a
					// balance of 50 against a total of 80 shows the top-up toast, and the break
					// leaves the switch before SubmitAsyncTask is created.
					if("预付款支付".equals(pay_zhifu.getText().toString())){
						double banlance = Double.parseDouble(sp.getString(EntitySp.BALANCE, ""));
						if(banlance<Double.parseDouble(total)){
							Toast.makeText(this, "余额不足,请充值", Toast.LENGTH_SHORT).show();
							break;
						}
					}
					SubmitAsyncTask myTask = new SubmitAsyncTask(this);
					myTask.execute("");
				}
			}
			break;
		case R.id.fore:
			this.finish();
			break;
		case R.id.pay_quhuo:
			// Item 0 is preselected, and because the dialog cannot be cancelled the user must tap
			// an option; the field text changes only when they do.
			new AlertDialog.Builder(this).setSingleChoiceItems(quhuoType, 0, 
			         new DialogInterface.OnClickListener() {
			                          public void onClick(DialogInterface dialog, int which) {
			                              if(which==0){
			                            	  layout.setVisibility(View.VISIBLE);
			                              }else{
			                            	  layout.setVisibility(View.GONE);
			                              }
			            			pay_quhuo.setText(quhuoType[which]);
			            			dialog.dismiss();
			                          }
			                      }
			        ).setCancelable(false).show();
			break;
		case R.id.pay_address:
			// SITE is cleared first, so onActivityResult reads only what the map screen stores; if
			// nothing is chosen there, the address becomes empty.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(EntitySp.SITE, "");
			editor.commit();
			Intent intent = new Intent(this, BaidumapActivity.class);
			Bundle bundle = new Bundle();
			StringBuilder sb = new StringBuilder();
			// Builds {"data":[{id:"..",Name:"..",...},...]} with unquoted keys and quoted values,
			// the same fields that MyAsyncTask reads from the server. An empty sites list gives
			// {"data":[]}.
			sb.append("{\"data\":[");
			for(int i=0;i<sites.size();i++){
				sb.append("{");
				sb.append("id:\"").append(sites.get(i).getSiteId()).append("\",");
				sb.append("Name:\"").append(sites.get(i).getSiteName()).append("\",");
				sb.append("Tel:\"").append(sites.get(i).getSiteTel()).append("\",");
				sb.append("LONG:\"").append(sites.get(i).getSiteLng()).append("\",");
				sb.append("LAT:\"").append(sites.get(i).getSiteLat()).append("\",");
				sb.append("Address:\"").append(sites.get(i).getSiteAddress()).append("\"");
				sb.append("},");
			}
			// 去掉最后一个逗号
			if(sites.size() > 0){
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("]}");
			bundle.putString("sites", sb.toString());
			intent.putExtras(bundle);
			// Request code 100 is the one onActivityResult checks for.
			startActivityForResult(intent, 100);
			break;
		case R.id.pay_zhifu:
			new AlertDialog.Builder(this).setSingleChoiceItems(zhifuType, 0, 
			         new DialogInterface.OnClickListener() {
			                          public void onClick(DialogInterface dialog, int which) {
			                            	pay_zhifu.setText(zhifuType[which]);
			                            	// The label is set before the password is checked. A
			                            	// wrong password clears it again, so submit then stops
			                            	// at the payment-type check. The prompt has only a
			                            	// confirm button and cannot be cancelled.
			                            	if(which==1){
			                            		final View view = LayoutInflater.from(PayActivity.this).inflate(R.layout.input_password, null);
			                            		new AlertDialog.Builder(PayActivity.this)
			                            		.setTitle("请输入密码：")
			                            		.setView(view)
			                            		.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			                            			@Override
			                            			public void onClick(
			                            					DialogInterface dialog,
			                            					int whichButton) {
			                            				String password = ((EditText)view.findViewById(R.id.password)).getText().toString();
			                            				// Compared with the PASSWORD preference, which
			                            				// defaults to an empty string.
			                            				if(!sp.getString(EntitySp.PASSWORD, "").equals(password)){
			                            					pay_zhifu.setText("");
			                            					Toast.makeText(PayActivity.this, "密码不正确", Toast.LENGTH_SHORT).show();
			                            				}
			                            			}
			                            		})
			                            		.setCancelable(false)
			                            		.show();
			                            	}
			                            	dialog.dismiss();
			                          }
			                      }
			        ).setCancelable(false).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,
				data);
		// The resultCode is not checked, so the address always takes whatever SITE currently
		// holds.
		if(requestCode == 100){
			pay_address.setText(sp.getString(EntitySp.SITE, ""));
		}
	}
	
	/**
	 * Fetches the pickup sites. Its progress dialog opens in the constructor, before execute, and
	 * cannot be dismissed by the user.
	 */
	class MyAsyncTask extends AsyncTask<String,Integer,String> {
	    Context myContext;
		ProgressDialog dialog;
	    public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(PayActivity.this, "", "正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}
	    
	 	//处理
		@Override
		protected String doInBackground(String... params) {
	 		String resultData=null;
			try {
				// Any exception is swallowed and leaves the result null; parsing null in
				// onPostExecute then throws and is handled by its catch block.
				resultData = InitData();
				// Keeps the progress dialog up for at least one extra second after the response
				// arrives.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
		
	 	//执行处理之前
		@Override
		protected void onPreExecute() {
		}
		
		//处理完成后
		@Override
		protected void onPostExecute(String result) {
			try{
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// The server's result field is read as "success", "405" (shown as a timeout) or
				// anything else (no data).
				if("success".equals(resultStr)){
					// optJSONArray returns null when "data" is missing, so array.length() throws
					// into the catch block.
					JSONArray array = jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						SiteDTO dt = new SiteDTO();
						dt.setSiteId(json.getString("id"));
						dt.setSiteName(json.getString("Name"));
						dt.setSiteTel(json.getString("Tel"));
						dt.setSiteLng(json.getString("LONG"));
						dt.setSiteLat(json.getString("LAT"));
						dt.setSiteAddress(json.getString("Address"));
						sites.add(dt);
					}
				}else if("405".equals(resultStr)){
					Toast.makeText(PayActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PayActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				Log.i("msg",""+e);
				Toast.makeText(PayActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
			// The dialog is dismissed on every path; after the catch block has already closed it,
			// the isShowing check makes this a no-op.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		
		// 自定义方法
		protected String InitData() {
		    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "site"));
			String url = "Admin";
			// The relative path "Admin" with an action parameter is how both tasks select the
			// server operation.
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg",result);
			return result;
		}
	}
	
	/**
	 * Sends the order. It has the same dialog, delay and null-result handling as MyAsyncTask, but
	 * posts action "pay".
	 */
	class SubmitAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;

		public SubmitAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(PayActivity.this, "", "正在提交,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		// 处理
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

		// 执行处理之前
		@Override
		protected void onPreExecute() {
		}

		// 处理完成后
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					// 预付款支付成功后服务器已扣除余额, 本地余额随之扣减
					if ("预付款支付".equals(pay_zhifu.getText().toString())) {
						SharedPreferences.Editor editor = sp.edit();
						// The new balance is stored as a string built from a double. Example:
						// balance "200" and total "80" give "120.0".
						editor.putString(EntitySp.BALANCE, Double.parseDouble(sp.getString(EntitySp.BALANCE, "")) - Double.parseDouble(total)+"");
						editor.commit();
					}
					Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					// The screen closes only on success; timeouts and failures leave the form
					// filled in so it can be submitted again.
					PayActivity.this.finish();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(PayActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.i("msg", "" + e);
				Toast.makeText(PayActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		// 自定义方法
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "pay"));
			// userId is read with getInt and defaults to 0 when no id is stored.
			paramList.add(new BasicNameValuePair("userId",sp.getInt(EntitySp.USERID, 0)+""));
			paramList.add(new BasicNameValuePair("ids",ids));
			paramList.add(new BasicNameValuePair("tags",tags));
			paramList.add(new BasicNameValuePair("nums",nums));
			paramList.add(new BasicNameValuePair("prices",prices));
			paramList.add(new BasicNameValuePair("oldprice",oldprice));
			// The payment, pickup and address values are sent as the visible labels and site text,
			// not as indexes or ids.
			paramList.add(new BasicNameValuePair("postType",pay_zhifu.getText().toString()));
			paramList.add(new BasicNameValuePair("getType",pay_quhuo.getText().toString()));
			paramList.add(new BasicNameValuePair("totalPrice",total));
			paramList.add(new BasicNameValuePair("address",pay_address.getText().toString()));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}
}
