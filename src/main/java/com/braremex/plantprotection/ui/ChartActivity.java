/*
 * Runs a one-to-one chat screen between the logged-in user and the contact given in the intent
 * extras. On creation it redraws earlier server responses saved in the "historyChat" preference,
 * then polls the server every five seconds through MyAsyncTask. Each successful response is
 * appended to that history, and its messages pass through setListViewData, which draws only
 * messages between the two ids and skips any already shown. Text replies go through TalkAsyncTask,
 * while pictures and recorded voice are uploaded on plain threads that report back to mHandler
 * with message 1. mTimer must be cancelled on leaving, and the back key, the back button and
 * onDestroy all do that.
 */
package com.braremex.plantprotection.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.ExpertDetailActivity;
import com.braremex.plantprotection.Photo_SelectActivity;
import com.braremex.plantprotection.R;
import com.braremex.plantprotection.dto.TalkDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.AsyncBitmapLoader.ImageCallBack;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.UploadImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChartActivity extends Activity implements OnClickListener {
	private LinearLayout firstBtn;
	private TextView last;
	private List<TalkDTO> talks;
	private SharedPreferences sp;
	private Button submit_reply;
	private Handler mHandler;
	private LinearLayout layout;
	private TextView time;
	private Button start;
	private Button stop;
	private Button submit;
	private ImageView reback;
	/**
	 * Path of the voice recording. It is set when recording starts and read by the submit upload,
	 * so it stays null until the first recording begins.
	 */
	private String FileName=null;  
	private MediaRecorder mRecorder = null;
	private LinearLayout listview;
	private String type;
	private String phone="";
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Request code used when opening Photo_SelectActivity and checked again in onActivityResult.
	 */
	private final int RESULT_LOAD_IMAGE=0;
	private Map<String,String> formValues;
	private String nowTime="";
	private String picturePath;
	private ImageView carme;
	private ImageView sound;
	private EditText reply;
	/**
	 * Written by the upload threads and read on the main thread when message 1 arrives.
	 */
	private boolean resultReply=false;
	protected static final int UPDATE_TEXT = 2;
    private  ScrollView scroll;
    /**
     * Number of seconds recorded so far, counted up by message 3 and shown in the time label.
     */
    int soundLen=0;
    Timer timerSound;
    String image;
    private String name;
    /**
     * The contact's user id from the "id" extra. Messages are kept only when they pass between
     * this id and the stored user id.
     */
    int toUserId;
    private String profile;
    private java.util.Set<String> shown=new java.util.HashSet<String>();// 已显示的消息, 每次轮询只追加新消息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_item_activity);
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);	 
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		name=bundle.getString("name");
		type=bundle.getString("type");	
		String title=name+"("+type+")";
		phone=bundle.getString("phone");	
		image=bundle.getString("image");
		toUserId=bundle.getInt("id");
		profile=bundle.getString("profile");  
		scroll=(ScrollView)findViewById(R.id.scroll);	   
		TextView center = (TextView) findViewById(R.id.center);
		center.setText(title);
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.icon_phone03);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);	
	    // The first fetch runs at once, and the timer below only starts its polls after one
	    // second.
	    MyAsyncTask myTask = new MyAsyncTask(ChartActivity.this);
        myTask.execute("");
		talks = new ArrayList<TalkDTO>();		
		submit_reply=(Button) findViewById(R.id.submit_reply);
		submit_reply.setOnClickListener(this);		
		layout=(LinearLayout) findViewById(R.id.layout);		
		time=(TextView) findViewById(R.id.time);		
		start=(Button) findViewById(R.id.start);
		start.setOnClickListener(this);		
		stop=(Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);		
		submit=(Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);		
		reback=(ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(this);		
		listview=(LinearLayout) findViewById(R.id.talklist);  
		Log.i("ExpertsItem", "size="+sp.getString("historyChat", ""));
		// The history is a list of whole server responses joined by "=". A piece that does not
		// parse, or has no "data" array, is skipped by the catch below.
		String[] historyChat=sp.getString("historyChat", "").split("=");     
		Log.i("ExpertsItem", "size="+historyChat.length);
		for (int i = 0; i < historyChat.length; i++) {			
			if(!historyChat[i].equals(""))
			{	
			try {
				JSONObject jo = new JSONObject(historyChat[i]);		
				JSONArray array = jo.optJSONArray("data");
				for (int j = 0; j < array.length(); j++) {
					JSONObject json = array.optJSONObject(j); 
					setListViewData(json);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		}
		carme=(ImageView) findViewById(R.id.carme);
		carme.setOnClickListener(this);
		reply=(EditText) findViewById(R.id.reply);
		sound=(ImageView) findViewById(R.id.sound);
		sound.setOnClickListener(this);		
		mTimer = new Timer();		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 1 reports an upload result. On success it also hides the recording panel
				// and brings back the text, camera and voice controls.
				case 1:
					if(!resultReply)
					 Toast.makeText(ChartActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
					else     
					 {Toast.makeText(ChartActivity.this, "发送成功!", Toast.LENGTH_SHORT).show();
					 layout.setVisibility(View.GONE);
						sound.setVisibility(View.VISIBLE);
						carme.setVisibility(View.VISIBLE);
						reply.setVisibility(View.VISIBLE);
						submit_reply.setVisibility(View.VISIBLE);}
					break;
				case UPDATE_TEXT:	
					talks.clear();
					MyAsyncTask myTask = new MyAsyncTask(ChartActivity.this);
         	       myTask.execute("");				
					break;
				case 3:
					// Formats the count as minutes and seconds, adding a leading zero to each part
					// that has one digit. For example, 65 becomes "01:05" and 600 becomes "10:00".
					soundLen++;
					if(String.valueOf(soundLen/60).length()==2&&String.valueOf(soundLen%60).length()==1)
						time.setText(soundLen/60+":0"+soundLen%60);
					else if(String.valueOf(soundLen/60).length()==2&&String.valueOf(soundLen%60).length()==2)
						time.setText(soundLen/60+":"+soundLen%60);
					else if(String.valueOf(soundLen/60).length()==1&&String.valueOf(soundLen%60).length()==1)
						time.setText("0"+soundLen/60+":0"+soundLen%60);
					else if(String.valueOf(soundLen/60).length()==1&&String.valueOf(soundLen%60).length()==2)
						time.setText("0"+soundLen/60+":"+soundLen%60);
					else if(String.valueOf(soundLen).length()==1)
						time.setText("00:0"+soundLen);
					else if(String.valueOf(soundLen).length()==2)
						time.setText("00:"+soundLen);
					break;
				default:
					break;
				}
			}
		};
		mTimerTask = new TimerTask() {			
			@Override
			public void run() {
				Log.d("AndroidTimerDemo", "timer");
				mHandler.sendEmptyMessage(UPDATE_TEXT);				
			}
		};
		// Polls start one second after creation and repeat every five seconds. The timer thread
		// only posts UPDATE_TEXT, so the fetch itself is started from the main thread.
		mTimer.schedule(mTimerTask, 1000, 5000);
	}

	/**
	 * Created when the activity is built on the main thread, so runnables posted to it run on the
	 * UI thread.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	@SuppressWarnings("deprecation")
	private void setListViewData(JSONObject json) {
		try {
			// The default here is 0, while the request code defaults to 1, so with no stored id no
			// message matches this filter.
			int uid=sp.getInt(EntitySp.USERID, 0);
		// Keeps a message only if it goes from one of the two ids to the other. The set add runs
		// only after that check passes, and because it returns false for text already seen, a
		// message that appears again in history or in a later poll is drawn once.
		if(((toUserId==Integer.parseInt(json.getString("ToUserId"))&&uid==Integer.parseInt(json.getString("FromUserId")))||(uid==Integer.parseInt(json.getString("ToUserId"))&&toUserId==Integer.parseInt(json.getString("FromUserId"))))&&shown.add(json.toString())	){	
			
			View view;
			LayoutInflater inflate = LayoutInflater.from(this);// 布局映射
			TextView sendtime_chat;
			ImageView headimage;
			ImageView sendimage;
			TextView tvmessage;
			// Message type "2" is drawn on the left as the contact's message, and tapping its
			// avatar opens ExpertDetailActivity with the same contact extras. Any other type is
			// drawn on the right.
			if ("2".equals(json.getString("MsgType"))) {
				view = inflate.inflate(R.layout.chat_listview_item_left, null);
				headimage = (ImageView) view.findViewById(R.id.avatar_chat_left);
				tvmessage = (TextView) view.findViewById(R.id.message_chat_left);
				sendtime_chat = (TextView) view.findViewById(R.id.sendtime_chat_left);
				sendimage = (ImageView) view.findViewById(R.id.chatleftimage);
				headimage.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent=new Intent(ChartActivity.this,ExpertDetailActivity.class);
						Bundle bundle=new Bundle();
						bundle.putString("image",image);
						bundle.putString("name",name);
						bundle.putString("type",type);
						bundle.putString("phone",phone);
						bundle.putString("profile",profile);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				});
			} else {
				view = inflate.inflate(R.layout.chat_listview_item_right, null);
				headimage = (ImageView) view.findViewById(R.id.avatar_chat_right);
				tvmessage = (TextView) view.findViewById(R.id.message_chat_right);
				sendtime_chat = (TextView) view.findViewById(R.id.sendtime_chat_right);
				sendimage = (ImageView) view.findViewById(R.id.chatrightimage);
			}
			headimage.setImageResource(R.drawable.expert);
			sendtime_chat.setText(json.getString("Time"));
			// The content path is kept as a tag so that onClick can open the matching local
			// picture by file name.
			sendimage.setTag(json.getString("Content"));
			sendimage.setOnClickListener(this);
			ChangeRoundUtil util=new ChangeRoundUtil();    
			
			String imageurl;
			// Type 1 uses the user's own photo from preferences, and other types use the contact's
			// image. A non-numeric type throws here, and the whole message is skipped by the outer
			// catch.
			if(Integer.parseInt(json.getString("MsgType"))==1)
				imageurl = sp.getString(EntitySp.PHOTO, "");
			else
				imageurl=image;
			if(imageurl!=null&&!imageurl.equals(""))
			{
			ImageView view1=headimage;
			Bitmap bitmap=new AsyncBitmapLoader().loadBitmap(headimage, EntitySp.IMAGEPATH+imageurl, new ImageCallBack()
			{    
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap) {
				view1.setImageBitmap(bitmap);		
			}		
			});
		    // A non-null return is scaled to 40 by 40 and rounded. A null return leaves the
		    // placeholder, and the callback, if it runs, sets the bitmap without scaling.
		    if(bitmap==null)
		    {
		    	headimage.setImageResource(R.drawable.expert);   
		    }
		    else	
			{
		    	Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap,40, 40, true);	  
				headimage.setImageBitmap(util.toRoundBitmap(mBitmap));
				headimage.setAdjustViewBounds(true);
			}
		    }
		    else
		    {
		    	headimage.setImageResource(R.drawable.expert);			
		    }
			// Content type "3" is a voice file. The last path segment of its content is used as
			// the local file name in the sound folder.
			if ("3".equals(json.getString("ContentType"))) {
				String bitmapName=json.getString("Content").substring(json.getString("Content").lastIndexOf("/")+1);
				File cacheDir=new File("/mnt/sdcard/plant/sound/");		
				// listFiles returns null when the folder does not exist, and then no download
				// starts.
				File[] cacheFiles=cacheDir.listFiles();		
				if(cacheFiles !=null)
				{
				// temp counts the files before the first match, so a value below the array length
				// means the file is already cached. For example, a match at index 2 gives temp 2.
				int temp=0; 
				for (int i = 0; i < cacheFiles.length; i++) {
					if(bitmapName.equals(cacheFiles[i].getName())){
						break;
					}
					else temp++;
				}
				if(temp<cacheFiles.length)
				{
					
					soundPath="/mnt/sdcard/plant/sound/"+bitmapName;
				}
				else
				{
					final String soundUrl=EntitySp.IMAGEPATH+json.getString("Content");
					// The download runs off the main thread, so the file may not exist yet when
					// the user taps play. In that case prepare fails and the error is only logged.
					new Thread(new Runnable() {
						public void run() {
							loadFile(soundUrl);
						}
					}).start();
					soundPath= "/mnt/sdcard/plant/sound/"+bitmapName;
				}
				}
				json.getString("Content");
				sendimage.setImageResource(R.drawable.soundright);	
				// Replaces the click listener set above, so voice bubbles play the cached file
				// instead of opening a picture viewer.
				sendimage.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						MediaPlayer mPlayer = new MediaPlayer();
						try
						{
							mPlayer.setDataSource("/mnt/sdcard/plant/sound/"+bitmapName);
							mPlayer.prepare();
							mPlayer.start();
						}
						catch (IOException e)
						{
							Log.e("msg",  "播放失败");
						}
					}
				});
			} else if("2".equals(json.getString("ContentType"))){
				// Content type "2" is a picture, scaled to 100 by 100 when the loader returns it
				// at once. Any other content type is shown as plain text.
				Bitmap bitmap;
				ImageView view1=sendimage;	
				bitmap=new AsyncBitmapLoader().loadBitmap(sendimage, EntitySp.IMAGEPATH+json.getString("Content"), new ImageCallBack()
				{
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					view1.setImageBitmap(bitmap);		
				}		
				});
			    if(bitmap==null)
			    {
			    	sendimage.setImageResource(R.drawable.expert);
			    }
			    else	
				{
			    	Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap,100, 100, true);	  
			    	sendimage.setImageBitmap(mBitmap);
			    	sendimage.setAdjustViewBounds(true);	
				}
			} else {
				tvmessage.setText(json.getString("Content"));
			}
			Log.i("ExpertsItem", json.getString("Content"));
			listview.addView(view); 	
			// Posting the scroll lets it run after the new view has been added and laid out, so
			// the list ends at the newest message.
			handle.post(new Runnable() {
				@Override
				public void run() {
					scroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
		     });
		}
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
	}
	/**
	 * Downloads url into the sound folder, named after the last path segment of the url. It is
	 * called on a worker thread, and any failure is only logged.
	 */
	public void loadFile(final String url) {      
		   	 File infoFile=new File(Environment.getExternalStorageDirectory()+"/plant/sound/"+url.substring(url.lastIndexOf("/")+1));
	            // 从网络上下载文件
		 		HttpClient client = new DefaultHttpClient();
	            HttpGet get = new HttpGet(url);
	            HttpResponse response;
	            try {   
	                response = client.execute(get); 
	                HttpEntity entity = response.getEntity();
	                float length = entity.getContentLength();
	                InputStream is = entity.getContent();
	                FileOutputStream fileOutputStream = null;
	                // The body is copied in 1024-byte chunks until the stream ends.
	                if (is != null) {			
	                	fileOutputStream = new FileOutputStream(infoFile);	                	
	                    byte[] buf = new byte[1024];
	                    int ch = -1;
	                    float count = 0;
	                    while ((ch = is.read(buf)) != -1) {
	                        fileOutputStream.write(buf, 0, ch);
	                        count += ch;
	                    }
	                }
	                fileOutputStream.flush();
	                if (fileOutputStream != null) {
	                	fileOutputStream.close();
	                	
	                }
	                
	            } catch (Exception e) {
	      	       Log.i("msg",e+"");
	            }	   
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.carme:
			 intent = new Intent(this, Photo_SelectActivity.class);  
		     startActivityForResult(intent,RESULT_LOAD_IMAGE);  
			break;
		// Opens the picture with that tag's file name from the plant folder in an external viewer.
		// The same steps apply to pictures on either side.
		case R.id.chatleftimage:
			String path1=(String) v.getTag();
			String bitmapName1=path1.substring(path1.lastIndexOf("/")+1);
			intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/plant/"+bitmapName1)), "image/*");
			startActivity(intent);
			break;
		case R.id.chatrightimage:
			String path=(String) v.getTag();
			String bitmapName=path.substring(path.lastIndexOf("/")+1);
			intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/plant/"+bitmapName)), "image/*");
			startActivity(intent);
			break;
		// Closes the recording panel without sending and restores the normal input controls.
		case R.id.reback:
			layout.setVisibility(View.GONE);
			sound.setVisibility(View.VISIBLE);
			carme.setVisibility(View.VISIBLE);
			reply.setVisibility(View.VISIBLE);
			submit_reply.setVisibility(View.VISIBLE);
			break;
		case R.id.start:
			Toast.makeText(this, "正在录音", Toast.LENGTH_SHORT).show();
				// A one-second timer sends message 3 so the main thread can update the elapsed
				// time while recording.
				timerSound = new Timer(); 
				TimerTask task= new TimerTask(){ 
				    public void run() { 
				      Message message = new Message(); 
				      message.what = 3; 
				      mHandler.sendMessage(message); 
				    } 
				  };
				  timerSound.schedule(task,1000,1000);
				FileName = Environment.getExternalStorageDirectory().getAbsolutePath();
				FileName += "/plant/sound/sound.3gp";
				// Makes sure the sound folder exists before the recorder writes into it.
				File infoFile=new File("/mnt/sdcard/plant/sound/");
				if(!infoFile.exists()){
					infoFile.mkdirs();; 
				}
				// MediaRecorder needs this order: audio source, then output format, then output
				// file and encoder, then prepare and start.
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setOutputFile(FileName);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// If prepare fails, the timer is cancelled and the recorder released and cleared,
				// so a later stop press does nothing.
				try {
					mRecorder.prepare();
				} catch (IOException e) {
					Log.e("msg", "" + e);
					Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
					timerSound.cancel();
					mRecorder.release();
					mRecorder = null;
					break;
				}
				mRecorder.start();
			break;
		case R.id.stop:
			Toast.makeText(this, "录音停止", Toast.LENGTH_SHORT).show();
			// A null recorder means recording never started or already stopped, so stop is
			// skipped.
			if (mRecorder == null) break;
			timerSound.cancel();
		   	mRecorder.stop();
		   	mRecorder.release();
	        mRecorder = null;
			break;
		// Uploads the fixed sound.3gp recording with the sender, receiver and send time as form
		// fields. Each new recording overwrites the file.
		case R.id.submit:
	        	Date date = new Date(System.currentTimeMillis());// 获取当前时间
	    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		nowTime = format.format(date);
	    		formValues=new HashMap<String, String>();
	    		formValues.put("fromUserId", String.valueOf(sp.getInt(EntitySp.USERID, 1)));
	    		formValues.put("toUserId", String.valueOf(toUserId));
	    		formValues.put("time", nowTime);	    		
	    		formValues.put("action", "sendSound");	
				Toast.makeText(ChartActivity.this, "正在发送语音,请稍等!", Toast.LENGTH_SHORT).show();
				// The upload blocks, so it runs on a thread. The result is stored in resultReply
				// before message 1 is sent, which lets the handler read it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						resultReply=UploadImage.uploadSound(FileName, formValues, "file", ChartActivity.this);
						mHandler.sendEmptyMessage(1);
					}
				}).start();
			break;
		case R.id.sound:
			layout.setVisibility(View.VISIBLE);
			sound.setVisibility(View.GONE);
			carme.setVisibility(View.GONE);
			reply.setVisibility(View.GONE);
			submit_reply.setVisibility(View.GONE);
			break;
		case R.id.submit_reply: 
			String content=reply.getText().toString();
			// Empty or whitespace-only text is refused before any request is made.
			if(content==null||"".equals(content.trim()))
				Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
			else
			{			
			Date date1 = new Date(System.currentTimeMillis());// 获取当前时间
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
			// nowTime is set before the task starts because InitTalkData sends it as the message
			// time.
			nowTime = format1.format(date1);   
			TalkAsyncTask myTask = new TalkAsyncTask(ChartActivity.this);
    	       myTask.execute(""); 
			}
			break;
		case R.id.fore:
			// Both the task and the timer are cancelled so no more polls are queued after the
			// screen closes.
			mTimerTask.cancel();
			mTimer.cancel();
			finish();
			break;
		case R.id.last:
			// Places a call to the contact's phone number from the extras.
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
			 startActivity(intent);
			break;
		default:
			break;
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  // Only a successful result from the picture picker with data starts an upload. The
		  // chosen path comes from the "picturePath" extra.
		  if (requestCode ==RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
	        	picturePath = data.getExtras().getString("picturePath");
	        	nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
	    		formValues=new HashMap<String, String>();
	    		formValues.put("fromUserId", String.valueOf(sp.getInt(EntitySp.USERID, 1)));
	    		formValues.put("toUserId", String.valueOf(toUserId));
	    		formValues.put("time", nowTime);
	    		formValues.put("action", "talk"); 
				Toast.makeText(ChartActivity.this, "正在发送图片,请稍等!", Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						resultReply=UploadImage.uploadFile(picturePath, formValues, "file", ChartActivity.this);
						mHandler.sendEmptyMessage(1);
					}
				}).start();		
		  }
	}
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
	    Context myContext;
	    public MyAsyncTask(Context context) {
	        myContext = context;
	    }
	    /**
	     * Any exception leaves the result null, and then the JSON parse in onPostExecute throws
	     * and is caught, so a failed poll draws nothing.
	     */
	    protected String doInBackground(String... params) {
	    	String XML_String=null;
	       try{
	    	   XML_String=InitData();
	        }catch (Exception ex){   } 
	        return XML_String; 
	    }
	    protected void onPreExecute() {
	    }
	    protected void onPostExecute(String result) {
 	    	System.out.print(result);
 	    	try {
 	    		JSONObject jo = new JSONObject(result);
 	    		String resultStr = jo.getString("result"); 		
 	    		if ("success".equals(resultStr)) {
 	    		// Only responses whose "result" is "success" are saved and drawn.
 	    		String[] historyChatStr=sp.getString("historyChat", "").split("=");     
				List<String> historyChat=new ArrayList<String>();
				historyChat=new ArrayList<String>(Arrays.asList(historyChatStr));
				// The list shrinks while i grows, so this removes half the entries above 20,
				// rounded up. For example, with 30 entries it removes 5 and leaves 25, then the
				// new response is appended.
				for (int i = 0; i < historyChat.size()-20; i++) {
					historyChat.remove(0);
				}				
				SharedPreferences.Editor editor = sp.edit();
				historyChat.add(result);
 	    		StringBuffer sb=new StringBuffer();
 	    		// Empty pieces are dropped, and "=" is written only after a non-empty piece that
 	    		// has another piece after it.
 	    		for (Iterator iterator = historyChat.iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					if(!"".equals(item))
					sb.append(item);
					if(iterator.hasNext()&&!"".equals(item))
					{
						sb.append("=");
					}
				}				
				editor.putString("historyChat", sb.toString());				
				editor.commit();
 	    		// The response's messages are drawn through setListViewData, which skips those
 	    		// already shown.
 	    		JSONArray array = jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.optJSONObject(i);
									Log.i("Experts",json.getString("FromUserId")+"----"+toUserId+"-----"+json.getString("ToUserId"));
									setListViewData(json);
								}
								return ;
 	    		}
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
	       
	    }
	    /**
	     * Asks the server for the talk between the stored user id, defaulting to 1, and the
	     * contact id.
	     */
	    protected String InitData(){	    	 
	    	List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	    	paramList.add(new BasicNameValuePair("FromUserId", String.valueOf(sp.getInt(EntitySp.USERID, 1))));
	    	paramList.add(new BasicNameValuePair("ToUserId", String.valueOf(toUserId)));
	    	paramList.add(new BasicNameValuePair("action", "talk"));
	    	String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg",result+"");
			return result;
	    }
	}
	private String soundPath;
	       public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    	   boolean flag;     
	       // Back behaves like the back button: it stops polling, closes the screen and consumes
	       // the key.
	       if (event.getAction() == KeyEvent.ACTION_DOWN 
	                          && keyCode == KeyEvent.KEYCODE_BACK) {   
	               mTimerTask.cancel();
	               mTimer.cancel();
	              finish();
	              flag=true;  
	          } else {    
	              flag=super.onKeyDown(keyCode, event);      
	          }
	          return flag;  
	      }   
	@Override
	protected void onDestroy() {
		// Timer.cancel may be called more than once, so this is harmless after the back paths have
		// already cancelled it.
		mTimer.cancel();
		super.onDestroy();
	}
	class TalkAsyncTask extends AsyncTask<String, Integer, String> {
ProgressDialog dialog;
		Context myContext;
		public TalkAsyncTask(Context context) {
			myContext = context;
		}
		protected String doInBackground(String... params) {
	    	String XML_String=null;
	       try{
	    	   XML_String = InitTalkData();
	    	   // After a successful request the worker waits one more second before onPostExecute
	    	   // runs.
	    	   Thread.sleep(1000);
	        }catch (Exception ex){   } 
	        return XML_String; 
	    }
	    protected void onPreExecute() {
	    }
	    protected void onPostExecute(String result) {
	    	System.out.print(result);
			try { 
				TalkDTO talkDTO;
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");		
				// On success the reply is recorded in talks and the input is cleared. The message
				// view itself is only added when a later poll returns it.
				if ("success".equals(resultStr)) {
					talkDTO=new TalkDTO();
					talkDTO.setTalkId(1);
					talkDTO.setTalkType(1);
					talkDTO.setTalkImage(sp.getString(EntitySp.PHOTO, ""));
                    talkDTO.setTalkContent(reply.getText().toString());
                    talkDTO.setTalkTime(nowTime);
					talks.add(talkDTO);
	            	reply.setText("");
				} else if ("fail".equals(resultStr)){
					Toast.makeText(ChartActivity.this, "没有回复成功", Toast.LENGTH_SHORT).show();
				} else if("405".equals(resultStr)) {
					Toast.makeText(ChartActivity.this, "获取数据失败，网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ChartActivity.this, "获取数据出现异常", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ChartActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
				if(dialog!=null&&dialog.isShowing())
 		        {
 		            dialog.dismiss();
 		        }
			}
			if(dialog!=null&&dialog.isShowing())
	        {
	            dialog.dismiss();
	        }           
	    }
	    
	    /**
	     * Sends the reply text, its time and the two ids with action "response". It reads the
	     * input field at the moment the worker runs.
	     */
	    protected String InitTalkData(){
	    	 List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		    	paramList.add(new BasicNameValuePair("FromUserId", String.valueOf(sp.getInt(EntitySp.USERID, 1))));
		    	paramList.add(new BasicNameValuePair("ToUserId", String.valueOf(toUserId)));
		    	paramList.add(new BasicNameValuePair("time", nowTime));
		    	paramList.add(new BasicNameValuePair("content", reply.getText().toString()));
		    	paramList.add(new BasicNameValuePair("action", "response"));
		    	String url = "Admin";
				String result = NetworkService.getPostResult(url, paramList);
				Log.i("msg",result+"");
				return result;
	    }
	}
}
