/*
 * Shows a paged list of users fetched from the server with the "technology" action, filters it by
 * name, refreshes it on pull-down and opens ChartActivity for a tapped row. onCreate starts
 * MyAsyncTask for page `count`; its onPostExecute appends rows to Experts, creates the adapter
 * once, advances `count` and messages `handle`, which re-enables paging and shows or hides the
 * footer. Scrolling to the footer while idle starts the next page, and pull-to-refresh reloads
 * page 1 into the same list. Typing in the search box swaps the adapter to a filtered copy, and
 * selectListFlag tells the click handler which list the positions refer to.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.UserDTO;
import com.braremex.plantprotection.ui.ChartActivity;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnologyActivity extends Activity implements View.OnClickListener {
    /**
     * Pull-to-refresh list whose row 0 is a header, so adapter index = list position - 1.
     */
    private MyHeadListView listview;
    /**
     * All rows loaded so far, in page order; paging appends to it, refresh clears and refills it
     * in place, and search filters it.
     */
    private List<UserDTO> Experts;
    /**
     * Current adapter, bound either to Experts or to searchlists; it stays null until the first
     * page succeeds and is replaced on every search text change.
     */
    private ExpertsAdapter adapter;
    /**
     * True while the adapter shows searchlists, so item clicks must index that list instead of
     * Experts.
     */
    private boolean selectListFlag = false;

    private LinearLayout firstBtn;
    private TextView last;

    private EditText searchEdit;
    /**
     * Filtered subset of Experts, rebuilt from scratch on every search text change.
     */
    private List<UserDTO> searchlists;
    private int notixposition;
    //listview未点击下拉前加载列表项索引
    private int visibleLastIndex = 0;
    //listview未点击下拉前加载列表项数量
    private int visibleItemCount;
    //listview末尾显示更多view
    View foot;
    private SharedPreferences sp;
    private ImageView errorImg;
    /**
     * Page size is hard-coded as 10 in the maxpage arithmetic below.
     */
    int number = 10;
    /**
     * Next page number to request: starts at 1, rises by one after each successful page, and is
     * set to 2 by a refresh because that loads page 1.
     */
    int count = 1;
    /**
     * Guards against overlapping page loads; cleared before a scroll-triggered task starts and set
     * back when any task finishes.
     */
    boolean loadfinish = true;
    /**
     * Total pages, the ceiling of total/10: total 23 gives 2+1 = 3, total 30 gives exactly 3, and
     * an empty total gives 0.
     */
    int maxpage = 1;
    /**
     * Only the first MyAsyncTask shows the progress dialog; later page loads run silently.
     */
    private boolean first = true;
    /**
     * The adapter is created on the first successful page only; later pages append to the same
     * Experts list it already holds.
     */
    private boolean loadfirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jishu_activity);
        //解决EditText不自动获得焦点
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The "login" preferences supply the user id sent with every list request, defaulting to
        // 0.
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);

        TextView center = (TextView) findViewById(R.id.center);
        center.setText("客户");
        last = ((TextView) this.findViewById(R.id.last));
        last.setBackgroundResource(R.drawable.tab_contact);
        last.setOnClickListener(this);
        // Starts hidden, so its click branch only runs once something makes it visible.
        last.setVisibility(View.GONE);

        firstBtn = ((LinearLayout) this.findViewById(R.id.fore));
        firstBtn.setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.searchtitle);
        errorImg = (ImageView) findViewById(R.id.order_error);

        Experts = new ArrayList<UserDTO>();
        searchlists = new ArrayList<UserDTO>();

        // onPostExecute runs on the main thread after onCreate has returned, so listview and foot
        // are assigned before the result is used.
        MyAsyncTask myTask = new MyAsyncTask(this);
        myTask.execute("");

        // Footer inflated without a parent; it is added while more pages remain and removed
        // otherwise.
        foot = getLayoutInflater().inflate(R.layout.progress, null);

        listview = (MyHeadListView) findViewById(R.id.jishulist);
        listview.setCacheColorHint(0);

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Scroll events can arrive before the first page has created an adapter; nothing
                // is loaded then.
                if (adapter == null) return;
                // lastIndex equals the adapter's row count; with header, rows and footer that is
                // the position of the footer.
                int itemsLastIndex = adapter.getCount() - 1;
                int lastIndex = itemsLastIndex + 1;
                // Example: 10 rows give 12 children (header + 10 + footer); when the footer is in
                // view, firstVisibleItem + visibleItemCount = 12 and visibleLastIndex = 12 - 2 =
                // 10 = lastIndex, so the next page starts once scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && visibleLastIndex == lastIndex && loadfinish) {
                    MyAsyncTask myTask = new MyAsyncTask(TechnologyActivity.this);
                    // Cleared before execute so further idle events during the request do not
                    // start a second task for the same page.
                    loadfinish = false;
                    myTask.execute("");
                    // 添加新的列表项到adapter
                    Log.i("LOADMORE", "loading...");
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TechnologyActivity.this.visibleItemCount = visibleItemCount;
                // Subtracting 2 discounts the header and footer slots, making this comparable with
                // the adapter count above.
                visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
                // Keeps MyHeadListView's firstItemIndex in step with the scroll position.
                listview.firstItemIndex = firstVisibleItem;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and position count+1 is the footer; both map outside
                // 0..count-1 and are ignored.
                int index = position - 1;
                if (index < 0 || index >= adapter.getCount()) return;
                Intent intent;
                // Both branches send the same extras with empty "type" and "profile"; they differ
                // only in which list supplies the row.
                if (selectListFlag) { //搜索列表
                    intent = new Intent(TechnologyActivity.this, ChartActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", searchlists.get(index).getUserId());
                    bundle.putString("image", searchlists.get(index).getUserImage());
                    bundle.putString("name", searchlists.get(index).getUserName());
                    bundle.putString("type", "");
                    bundle.putString("phone", searchlists.get(index).getUserPhone());
                    bundle.putString("profile", "");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else { //正常列表
                    intent = new Intent(TechnologyActivity.this, ChartActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", Experts.get(index).getUserId());
                    bundle.putString("image", Experts.get(index).getUserImage());
                    bundle.putString("name", Experts.get(index).getUserName());
                    bundle.putString("type", "");
                    bundle.putString("phone", Experts.get(index).getUserPhone());
                    bundle.putString("profile", "");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cleared first so each keystroke filters from the full list rather than from the
                // previous result.
                searchlists.clear();
                if (s.length() != 0) {
                    errorImg.setVisibility(View.VISIBLE);
                    // The error image doubles as a clear button; setting empty text fires this
                    // watcher again, which takes the empty-text branch and restores the full list.
                    errorImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchEdit.setText("");
                        }
                    });
                    synchronized (TechnologyActivity.this) {
                        for (notixposition = 0; notixposition < Experts.size(); notixposition++) {
                            // Case-sensitive substring match on the user name: typing "an" keeps
                            // "Zhang" but not "AN".
                            if (Experts.get(notixposition).getUserName().indexOf(s.toString()) != -1) {
                                searchlists.add(Experts.get(notixposition));
                            }
                        }
                    }
                    // A new adapter is built per keystroke, each with its own AsyncBitmapLoader.
                    adapter = new ExpertsAdapter(TechnologyActivity.this, searchlists, listview);
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    selectListFlag = true;
                } else {
                    errorImg.setVisibility(View.GONE);
                    // Rebinds to Experts itself, so later appends and refreshes show up through
                    // notifyDataSetChanged.
                    adapter = new ExpertsAdapter(TechnologyActivity.this, Experts, listview);
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    selectListFlag = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the refresh header is closed at once and no request is made.
                boolean netWorkState = NetworkDetector.detect(TechnologyActivity.this);
                if (!netWorkState) {
                    Toast.makeText(TechnologyActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
                    listview.onRefreshComplete();
                } else {
                    // Clearing the search first makes the watcher rebind the adapter to Experts,
                    // so the refreshed rows appear in the full list.
                    searchEdit.setText("");
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            String resultData = null;
                            try {
                                resultData = InitData();
                                // Any exception during the request is swallowed and leaves the
                                // result null; parse failures are then handled by the catch in
                                // onPostExecute.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            return resultData;
                        }

                        @Override
                        protected void onPostExecute(String result) {

                            System.out.print(result);
                            JSONObject jo;
                            try {
                                jo = new JSONObject(result);
                                String resultStr = jo.getString("result");
                                // Unlike the paging task, maxpage is recomputed here before the
                                // result code is checked.
                                if (jo.getString("total") != null && !"".equals(jo.getString("total"))) {
                                    if (Integer.parseInt(jo.getString("total")) % 10 == 0) {
                                        maxpage = Integer.parseInt(jo.getString("total")) / 10;
                                    } else {
                                        maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
                                    }
                                } else {
                                    maxpage = 0;
                                }


                                if ("success".equals(resultStr)) {
                                    JSONArray array = jo.optJSONArray("data");
                                    if(array.length()==0){
                                        Toast.makeText(TechnologyActivity.this,"没有客户提问",Toast.LENGTH_SHORT).show();
                                    }
                                    // Experts is cleared and refilled in place, so the adapter
                                    // bound to it picks up the new rows on notifyDataSetChanged.
                                    Experts.clear();
                                    // Footer is removed before refilling and added back only when
                                    // more than one page exists.
                                    listview.removeFooterView(foot);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject json = array.optJSONObject(i);
                                        UserDTO dt = new UserDTO();
                                        // An empty id falls back to user id 1; a non-numeric id
                                        // throws and ends in the catch block.
                                        if(json.getString("id")!=null && !"".equals(json.getString("id"))){
                                            dt.setUserId(Integer.parseInt(json.getString("id")));
                                        }else{
                                            dt.setUserId(1);
                                        }
                                        dt.setUserPhone(json.getString("Tel"));
                                        dt.setUserImage(json.getString("Pic"));
                                        dt.setUserName(json.getString("Username"));
                                        Experts.add(dt);
                                    }

                                    // The refresh header is closed on every branch, including the
                                    // catch, so the list never stays in the refreshing state.
                                    adapter.notifyDataSetChanged();
                                    listview.onRefreshComplete();
                                    if(maxpage>1){
                                        listview.addFooterView(foot);
                                    }
                                } else if ("fail".equals(resultStr)) {
                                    listview.onRefreshComplete();
                                    Toast.makeText(TechnologyActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                                } else if ("405".equals(resultStr)) {
                                    listview.onRefreshComplete();
                                    Toast.makeText(TechnologyActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                                } else {
                                    listview.onRefreshComplete();
                                    Toast.makeText(TechnologyActivity.this, "暂无客户提问", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                System.out.print(e);
                                Toast.makeText(TechnologyActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                                listview.onRefreshComplete();
                            }

                        }

                        protected String InitData() {
                            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                            paramList.add(new BasicNameValuePair("pageNum", "1"));
                            // Refresh always reloads page 1, so the next scroll-triggered load
                            // asks for page 2.
                            count = 2;
                            paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
                            paramList.add(new BasicNameValuePair("action", "technology"));
                            String url = "Admin";
                            // The relative path "Admin" is resolved by NetworkService; this runs
                            // on the background thread.
                            String result = NetworkService.getPostResult(url, paramList);
                            Log.i("msg", result);
                            return result;
                        }
                    }.execute("");
                }
            }
        });
    }

    /**
     * Runs on the main thread after MyAsyncTask appends a page; the message's what code is not
     * inspected. Example with maxpage 3: after page 1, count is 2 and the footer is added; after
     * page 3, count is 4, which exceeds 3, so the footer is removed.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
            // Re-enables scroll-triggered paging now that the page is in the adapter.
            loadfinish = true;
            if (maxpage < count) {
                listview.removeFooterView(foot);
            } else {
                listview.addFooterView(foot);
            }
        }
    };

    /**
     * Requests page `count`, appends the returned users to Experts and hands off to `handle` to
     * update the list and footer.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, String> {

        ProgressDialog dialog;
        Context myContext;

        public MyAsyncTask(Context context) {
            this.myContext = context;
            // Only the first task of the activity creates a dialog; for later tasks dialog stays
            // null and the dismiss checks skip it.
            if (first) {
                dialog = ProgressDialog.show(TechnologyActivity.this, "",
                        "正在获取数据,请稍等 …", true, true);
                // Overrides the cancelable flag passed to show, so the user cannot dismiss the
                // dialog while the first page loads.
                dialog.setCancelable(false);
                first = false;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String resultData = null;
            try {
                resultData = InitData();
                // The one-second pause happens after the request, delaying onPostExecute.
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
            JSONObject jo;
            try {
                jo = new JSONObject(result);
                String resultStr = jo.getString("result");
                // maxpage is only updated on success, so a failed page keeps the previous page
                // count.
                if ("success".equals(resultStr)) {
                    if (jo.getString("total") != null && !"".equals(jo.getString("total"))) {
                        if (Integer.parseInt(jo.getString("total")) % 10 == 0) {
                            maxpage = Integer.parseInt(jo.getString("total")) / 10;
                        } else {
                            maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
                        }
                    } else {
                        maxpage = 0;
                    }
                    JSONArray array = jo.optJSONArray("data");
                    if(array.length()==0){
                        Toast.makeText(TechnologyActivity.this,"没有客户提问",Toast.LENGTH_SHORT).show();
                    }
                    // Rows are appended, never replaced, so pages accumulate in request order.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        UserDTO dt = new UserDTO();
                        if(json.getString("id")!=null && !"".equals(json.getString("id"))){
                            dt.setUserId(Integer.parseInt(json.getString("id")));
                        }else{
                            dt.setUserId(1);
                        }
                        dt.setUserPhone(json.getString("Tel"));
                        dt.setUserImage(json.getString("Pic"));
                        dt.setUserName(json.getString("Username"));
                        Experts.add(dt);
                    }
                    // The footer is removed here and re-added by `handle` only if pages remain, so
                    // it is never attached twice.
                    if (listview.getFooterViewsCount() > 0) {
                        listview.removeFooterView(foot);
                    }
                    if (loadfirst) {
                        loadfirst = false;
                        adapter = new ExpertsAdapter(TechnologyActivity.this, Experts, listview);
                        listview.setAdapter(adapter);
                    }
                    // Advanced only on success; after a failure `count` is unchanged and the next
                    // scroll retries the same page.
                    count++;
                    handle.sendMessage(handle.obtainMessage(100, ""));
                } else if ("fail".equals(resultStr)) {
                    Toast.makeText(TechnologyActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                } else if ("405".equals(resultStr)) {
                    Toast.makeText(TechnologyActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TechnologyActivity.this, "暂无客户提问", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                System.out.print(e);
                Toast.makeText(TechnologyActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                // isShowing guards make the second dismiss below a no-op when this one already
                // ran.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Reset on every outcome, including failures and exceptions, so paging is never left
            // blocked.
            loadfinish = true;
        }

        protected String InitData() {
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            // `count` is read on the background thread at request time, after onPostExecute of the
            // previous task has advanced it.
            paramList.add(new BasicNameValuePair("pageNum", count + ""));
            paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
            paramList.add(new BasicNameValuePair("action", "technology"));
            String url = "Admin";
            String result = NetworkService.getPostResult(url, paramList);
            Log.i("msg", result);
            return result;
        }
    }

    /**
     * Blocking read of an image URL into a Drawable; returns null when the stream fails with
     * IOException or the data cannot be decoded.
     */
    private Drawable loadImageFromNetwork(String imageUrl) {
        Drawable drawable = null;
        try {
            drawable = Drawable.createFromStream(new URL(imageUrl).openStream(),
                    "image.jpg");
        } catch (IOException e) {
            Log.d("test", e.getMessage());
        }
        if (drawable == null) {
            Log.d("test", "null drawable");
        } else {
            Log.d("test", "not null drawable");
        }

        return drawable;
    }

    /**
     * "fore" closes the screen, "last" opens PersonMessageActivity, and "load_more" starts the
     * next page and hides the footer until `handle` decides whether to show it again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fore:
                finish();
                break;
            case R.id.last:
                Intent intent = new Intent(
                        TechnologyActivity.this, PersonMessageActivity.class);
                startActivity(intent);
                break;
            case R.id.load_more:
                MyAsyncTask myTask = new MyAsyncTask(this);
                myTask.execute("");
                listview.removeFooterView(foot);
                break;
            default:
                break;
        }
    }

    /**
     * 实现专家的适配器
     */
    class ExpertsAdapter extends BaseAdapter {
        /**
         * Binds UserDTO rows to experts_activity_item views, loading avatars asynchronously and
         * wiring call and message buttons per row.
         */
        private Context mContext;
        private List<UserDTO> list;
        /**
         * Shared holder reference overwritten by every getView call; the click and image callbacks
         * below use the captured position and list, not this field.
         */
        public ViewHolder viewHolder = null;
        private AsyncBitmapLoader asyncBitmapLoader;/* 异步加载图片 */
        private ListView listview;

        public ExpertsAdapter(Context mContext, List<UserDTO> list, ListView listview) {
            this.mContext = mContext;
            this.list = list;
            asyncBitmapLoader = new AsyncBitmapLoader();
            this.listview = listview;
        }

        public Context getmContext() {
            return mContext;
        }

        public List<UserDTO> getList() {
            return list;
        }

        public void setList(List<UserDTO> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views keep their holder in the tag; their texts and image are cleared so a
            // previous row's content does not flash into this row.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.experts_activity_item, null);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.experts_image);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.experts_name);
                viewHolder.experts_introduce = (TextView) convertView.findViewById(R.id.experts_introduce);
                viewHolder.experts_type = (TextView) convertView.findViewById(R.id.experts_type);
                viewHolder.experts_phone = (ImageView) convertView.findViewById(R.id.experts_phone);
                viewHolder.experts_mess = (ImageView) convertView.findViewById(R.id.experts_mess);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.experts_type.setText("");
                viewHolder.experts_introduce.setText("");
                viewHolder.tvName.setText("") ;
                viewHolder.image.setImageBitmap(null);
            }
            // The image view is tagged with this row's image path so the async callback can find
            // the view that still shows the path; if the view was recycled to another path,
            // findViewWithTag returns null and the bitmap is dropped.
            viewHolder.image.setTag(list.get(position).getUserImage());
            final ChangeRoundUtil util = new ChangeRoundUtil();
            if (list.get(position).getUserImage() != null && !"".equals(list.get(position).getUserImage().trim())) {
                // 当图片地址不为空时，加载之
                Bitmap bitmap = asyncBitmapLoader.loadBitmap(
                        viewHolder.image,
                        EntitySp.IMAGEPATH + list.get(position).getUserImage(),
                        new AsyncBitmapLoader.ImageCallBack() {

                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                ImageView iv = (ImageView) listview
                                        .findViewWithTag(list.get(position).getUserImage());
                                if (iv != null) {
                                    if (bitmap != null) {
                                        // Loaded avatars are cropped round by ChangeRoundUtil; a
                                        // failed load shows the default expert image.
                                        iv.setImageBitmap(util.toRoundBitmap(bitmap));
                                    } else {
                                        iv.setImageResource(R.drawable.expert);
                                    }
                                }
                            }
                        });
                if (bitmap == null) {
                    // While the avatar is still loading, the default image fills the slot.
                    viewHolder.image.setImageResource(R.drawable.expert);
                } else {
                    viewHolder.image.setImageBitmap(util.toRoundBitmap(bitmap));
                }
            } else {
                // 当图片地址为空时，显示默认图片
                viewHolder.image.setImageResource(R.drawable.expert);
            }
            // The user name is shown in experts_type, while tvName and experts_introduce are left
            // blank.
            viewHolder.experts_type.setText(list.get(position).getUserName());

            viewHolder.tvName.setText("");
            viewHolder.experts_introduce.setText("");
            // With a phone number the call icon is active and starts ACTION_CALL directly, which
            // requires the CALL_PHONE permission.
            if (list.get(position).getUserPhone() != null && !"".equalsIgnoreCase(list.get(position).getUserPhone())) {
                viewHolder.experts_phone.setImageResource(R.drawable.icon_phone0);
                viewHolder.experts_phone.setClickable(true);
                viewHolder.experts_phone
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent dialIntent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + list.get(position).getUserPhone()));
                                startActivity(dialIntent);
                            }
                        });
            } else {
                // Without a phone number both the call and message icons switch to their inactive
                // images and are set non-clickable.
                viewHolder.experts_phone.setImageResource(R.drawable.icon_phone02);
                viewHolder.experts_phone.setClickable(false);
                viewHolder.experts_mess.setImageResource(R.drawable.icon_message02);
                viewHolder.experts_mess.setClickable(false);
            }
            // The message icon opens SMSMessageActivity with this row's phone number.
            viewHolder.experts_mess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 调短信
                    Intent intent = new Intent(TechnologyActivity.this, SMSMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", list.get(position).getUserPhone());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView image;
            public TextView experts_type;
            public TextView tvName;
            public TextView experts_introduce;
            private ImageView experts_phone;
            private ImageView experts_mess;

        }
    }

    /**
     * Back key finishes the activity directly; all other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }
}
