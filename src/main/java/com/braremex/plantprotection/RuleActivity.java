/*
 * Shows a two-level expandable list of policy categories loaded from the server. onCreate starts
 * MyAsyncTask, which posts action getPolicyType through NetworkService in the background. Its
 * onPostExecute parses the JSON rows into groups and childs and only then installs the adapter.
 * The adapter reads both lists by position, so childs must hold exactly one entry per group, in
 * the same order. Tapping a child opens RuleListActivity with that child's name and id; the
 * header's fore button and the back key finish the activity.
 */
package com.braremex.plantprotection;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.RuleDTO;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 法规新闻
 * 
 */
public class RuleActivity extends ExpandableListActivity implements View.OnClickListener {

	/**
	 * One map per top-level row, holding the display text under key "group"; the list index is the
	 * group position.
	 */
	private List<Map<String, String>> groups;
	/**
	 * Parallel to groups: childs.get(g) lists the rows of group g, each map holding "child"
	 * (display name) and "id".
	 */
	private List<List<Map<String, String>>> childs;
	private List<RuleDTO> fatherrules;
	private List<RuleDTO> childrules;
	private TextView last;
	private LinearLayout firstBtn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule_activity);
		TextView center = (TextView) this.findViewById(R.id.center);
		center.setText("行业动态");
		last = (TextView) this.findViewById(R.id.last);
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) this.findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		// Both lists must exist before MyAsyncTask appends to them in onPostExecute.
		groups = new ArrayList<Map<String, String>>();
		childs = new ArrayList<List<Map<String, String>>>();
		
		// The constructor shows the progress dialog at once on the UI thread; execute then runs
		// InitData off it, and the "" argument is ignored by doInBackground.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
	}

	/**
	 * Reads the tapped row's name and id from childs with the same positions the adapter uses, and
	 * passes them to RuleListActivity as "title" and "id".
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(this, RuleListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", childs.get(groupPosition).get(childPosition).get("child"));
		bundle.putString("id", childs.get(groupPosition).get(childPosition).get("id"));
		intent.putExtras(bundle);
		startActivity(intent);
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	public boolean setSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup) {

		return super.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
	}

	public void setSelectedGroup(int groupPosition) {

		super.setSelectedGroup(groupPosition);
	}

	class myBaseExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Returns the child's name string, not its map.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition).get("child");
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		 /**
		  * A new row is inflated on every call and convertView is not reused.
		  */
		 public View getChildView(int groupPosition, int childPosition, boolean   isLastChild, View convertView, 
		 ViewGroup parent) {
		
		 LinearLayout childlayout=(LinearLayout)View.inflate(RuleActivity.this,
		 R.layout.rule_child_item, null);
		 TextView childTextView =(TextView)childlayout.findViewById(R.id.childrulename);
		 childTextView.setText(childs.get(groupPosition).get(childPosition).get("child").toString());
		 return childlayout;
		 }

		/**
		 * Returns 0 when childs has no entry for this group position, so a short childs list does
		 * not throw here.
		 */
		public int getChildrenCount(int groupPosition) {

			if (childs.size() <= groupPosition) {
				return 0;
			}
			return childs.get(groupPosition).size() > 0 ? childs.get(groupPosition).size() : 0;
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		/**
		 * The group id is its position.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		  /**
		   * The arrow reflects expansion: arrow_gray_bottom while expanded, arrow_gray_top while
		   * collapsed.
		   */
		  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		  LinearLayout parentlayout =
		  (LinearLayout)View.inflate(RuleActivity.this,
		  R.layout.rule_activity_item, null);
		  TextView parentTextView =(TextView)parentlayout.findViewById(R.id.big_rule_name);
		  parentTextView.setText(groups.get(groupPosition).get("group").toString());
		  ImageView parentImageView =(ImageView)parentlayout.findViewById(R.id.rulebottom);
		  if(isExpanded==true){ 
			  parentImageView.setImageResource(R.drawable.arrow_gray_bottom); 
		  }
		  else { 
			  parentImageView.setImageResource(R.drawable.arrow_gray_top); 
		  }
		  
		  return parentlayout; 
		  }
		 

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Only the fore button is handled, and it closes the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			this.finish();
			break;
		}
	}
	
	/**
	 * Loads the category tree; the constructor shows a dialog, so the task must be created on the
	 * UI thread.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		public MyAsyncTask(Context context) {
			myContext = context;
			// show() is called with cancelable true, but the next line overrides it, so the dialog
			// cannot be dismissed by the user.
			dialog = ProgressDialog.show(RuleActivity.this, "", "正在加载,请稍等 …", true, true);
			//设置等待框不可取消
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;			
			try {
				resultData =InitData();
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			return resultData;
		}
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try{
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				
				if("success".equals(resultStr)){
					// optJSONArray returns null when "rows" is absent; array.length() then throws
					// into the catch branch.
					JSONArray array = jo.optJSONArray("rows");
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						Map<String, String> group = new HashMap<String, String>();
						group.put("group", object.getString("Name"));
						JSONArray childarray = object.optJSONArray("children");
						
						if(null!=childarray){
							List<Map<String, String>> childitem = new ArrayList<Map<String, String>>();
							for (int j = 0; j < childarray.length(); j++) {
								JSONObject json = childarray.optJSONObject(j);
								Map<String, String> childmap = new HashMap<String, String>();
								childmap.put("child", json.getString("Name"));
								childmap.put("id", json.getString("id"));
								childitem.add(childmap);
							}
							childs.add(childitem);
						}else{
							// 没有children的组也占一项, 后面各组的子项才不错位
							childs.add(new ArrayList<Map<String, String>>());
						}						
						groups.add(group);
					}				
					// The adapter is set only on success, so on any other result the list stays
					// empty.
					myBaseExpandableListAdapter adapter = new myBaseExpandableListAdapter();
					setListAdapter(adapter);
					
				}else if("405".equals(resultStr)){
					// A result of "405" is shown as a timeout toast; any other non-success value
					// gets the generic load-error toast.
					Toast.makeText(RuleActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RuleActivity.this, "加载出现异常", Toast.LENGTH_SHORT).show();
				}				
			}catch(Exception ex){
				System.out.print(ex);
				Toast.makeText(RuleActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// This dismissal runs on every path, so the dialog closes after success, non-success
			// or a parse failure.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}		
		
		/**
		 * Runs on the background thread and posts action=getPolicyType to the "Admin" endpoint;
		 * the raw response string is returned for parsing.
		 */
		protected String InitData(){
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();		
			paramList.add(new BasicNameValuePair("action", "getPolicyType"));	
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}
	
	/**
	 * A back key press finishes the activity and consumes the event; all other keys go to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				this.finish();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		}
		return super.onKeyDown(keyCode, event);
	}
}
