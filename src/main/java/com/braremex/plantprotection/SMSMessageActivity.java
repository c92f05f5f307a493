/*
 * Sends text messages to the number in the "phone" extra and lists the messages sent during this
 * session. onCreate registers two broadcast receivers, one for the sent action and one for the
 * delivered action. The send button passes SmsManager pending intents that broadcast those same
 * actions. After sending, it writes a copy into the SMS sent box and appends a row with the text
 * and a timestamp to datas. onDestroy unregisters both receivers, pairing each registration made
 * in onCreate. The fore button and the back key finish the activity.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.ExpertsDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSMessageActivity extends Activity implements View.OnClickListener {

	private LinearLayout firstBtn;

	private TextView last;

	private ProgressDialog pd;

	private String phone;
	
	private String smstime;

	/**
	 * The activity itself used as a Context for receivers, pending intents, the adapter and
	 * toasts.
	 */
	Context ctx = this;

	SimpleAdapter adapter;

	PendingIntent deliverPI;

	PendingIntent sentPI;
	
	private ListView talkView;

	private Button fasong;

	private EditText neirong;

	/**
	 * Action strings: the first two must match both the IntentFilters registered in onCreate and
	 * the intents built when sending.
	 */
	String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Rows for talkView; each map holds "data" (message text) and "time" (send time), and the list
	 * grows for the life of the activity.
	 */
	private List<Map<String, String>> datas;

	BroadcastReceiver sendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
		}
	};

	/**
	 * Filtered on DELIVERED_SMS_ACTION, so it runs when a delivery broadcast arrives. On RESULT_OK
	 * it re-enables the send button and shows a success toast; other result codes do nothing.
	 */
	BroadcastReceiver receReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// Any exception from the dismiss call is swallowed, so the button and toast lines
				// still run.
				try {
					pd.dismiss();
				} catch (Exception ex) {

				}
				fasong.setClickable(true);
				Toast.makeText(ctx, "短信发送成功", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private ImageView experts_phone;
	
	private List<ExpertsDTO> Experts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sms_messageboxlist);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("短信");
		last = (TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);// 去掉右上角小图标
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		Intent intent = getIntent();
		// Required extra; it is the destination for every message sent from this screen.
		phone = intent.getExtras().getString("phone");
		datas = new ArrayList<Map<String, String>>();

		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		sentPI = PendingIntent.getBroadcast(ctx, 0, sentIntent, 0);

		// Registered once here and unregistered once in onDestroy; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		ctx.registerReceiver(sendReceiver, new IntentFilter(SENT_SMS_ACTION));

		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		deliverPI = PendingIntent.getBroadcast(ctx, 0, deliverIntent, 0);
		ctx.registerReceiver(receReceiver, new IntentFilter(DELIVERED_SMS_ACTION));
		talkView = (ListView) findViewById(R.id.msg_list);
		fasong = (Button) findViewById(R.id.fasong);
		neirong = (EditText) findViewById(R.id.neirong);
		fasong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = neirong.getText().toString();
				// Empty or whitespace-only input gets a toast, and nothing is sent or recorded.
				if (body != null && !"".equals(body.trim())) {
					SmsManager smsManager = SmsManager.getDefault();
					// These broadcast the same two actions the registered receivers listen for.
					PendingIntent sendIntent = PendingIntent.getBroadcast(SMSMessageActivity.this, 0, new Intent(
									"SENT_SMS_ACTION"), 0);
					PendingIntent deliveryIntent = PendingIntent.getBroadcast(SMSMessageActivity.this, 0, new Intent(
									"DELIVERED_SMS_ACTION"), 0);

					// Seventy characters is the single-message limit for UCS-2 text. Longer bodies
					// are split by divideMessage, and each part is sent with the same pending
					// intents; for example, 100 Chinese characters come back as two parts.
					if (body.length() > 70) {//短信超出范围,拆开发送
						List<String> msgs = smsManager.divideMessage(body);
						for (String msg : msgs) {
							smsManager.sendTextMessage(phone, null, msg,
									sendIntent, deliveryIntent);
						}
					} else {
						smsManager.sendTextMessage(phone, null, body,
								sendIntent, deliveryIntent);
					}
					// Copies the message into the system sent box; type 2 marks it as sent there
					// and read is 0.
					ContentValues values = new ContentValues();
					values.put("address", phone);
					values.put("body", body);
					values.put("date", System.currentTimeMillis());
					values.put("read", 0);
					values.put("type", 2);
					getContentResolver().insert(Uri.parse("content://sms/sent"),values);
					
					Map<String, String> m = new HashMap<String, String>();
					// Read again before the field is cleared below, so it equals body.
					m.put("data", neirong.getText().toString());
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
					m.put("time", df.format(new Date()));
					datas.add(m);
					// A new SimpleAdapter over the whole datas list is built and set on every
					// send, mapping "data" to smscontent and "time" to smstime.
					adapter = new SimpleAdapter(ctx, datas, R.layout.sms_item,
							new String[] { "data", "time" },
							new int[] { R.id.smscontent, R.id.smstime });
					talkView.setAdapter(adapter);
					neirong.setText("");
					
				} else {
					Toast.makeText(SMSMessageActivity.this,"请输入短信内容", Toast.LENGTH_LONG).show();;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the two registerReceiver calls in onCreate.
		ctx.unregisterReceiver(sendReceiver);
		ctx.unregisterReceiver(receReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		// last is hidden in onCreate, so this branch runs only if that view is made visible.
		case R.id.last:
			Intent intent = new Intent(this, PersonMessageActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Consumes only the down event of the back key, finishing the activity; everything else gets
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
