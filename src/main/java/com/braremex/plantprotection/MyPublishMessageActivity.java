/*
 * Lists the messages posted by the user whose id is stored in the "login" preferences, fetching
 * them page by page from the "Admin" service with action MyPublish and showing them through
 * MessagePlatAdapter. MyAsyncTask requests the page numbered by count and appends it to messages;
 * it runs once from onCreate and again for each tap on the load-more footer, then posts to handle,
 * which refreshes the adapter and adds or removes the footer by comparing count with maxpage. A
 * pull-to-refresh fetches page 1 alone and rebuilds messages from it. Typing in the search box
 * builds searchlists from messages by title and swaps in an adapter over it, and selectListFlag
 * tells the item click handler which of the two lists to read.
 */
package com.braremex.plantprotection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.MessagePlatDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的发布信息记录列表
 */
@SuppressLint("HandlerLeak")
public class MyPublishMessageActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
    //用于标题展示
    private TextView last;
    /**
     * Clear button for the search box: it is shown only while the search text is non-empty, and
     * tapping it empties the text, which sends the list back to the full messages.
     */
    private ImageView errorImg;
    /**
     * Back area in the title bar; its id R.id.fore routes clicks to finish() in onClick.
     */
    private LinearLayout firstBtn;
    //用于滑动
    private int visibleLastIndex = 0;   //最后的可视项索引
    //用于底部加载更多
    private MessagePlatAdapter adapter;
    private int visibleItemCount;       // 当前窗口可见项总数
    /**
     * The list shares one footer view (foot) and one adapter field between the paging task, the
     * refresh task, the search watcher and handle, so whichever ran last decides what it shows.
     */
    private MyHeadListView listview;
    /**
     * Every page loaded so far, in request order; it is the adapter's backing list whenever no
     * search is active, and the source searchlists is filtered from.
     */
    private List<MessagePlatDTO> messages;

    /**
     * True while searchlists is on screen; the click handler reads from searchlists when it is
     * set, so row indexes match what the user sees.
     */
    private boolean selectListFlag = false;

    int number = 20;
    /**
     * Page number the next MyAsyncTask will request. It starts at 1, goes up by one only after a
     * successful page, and is reset to 2 by a refresh because page 1 was just reloaded.
     */
    int count = 1;
    boolean loadfinish = true;
    /**
     * Page count derived from the server's "total" with 10 items per page; handle drops the footer
     * once count has passed it.
     */
    int maxpage = 1;
    /**
     * Chooses the progress text: only the first MyAsyncTask says it is fetching data, later ones
     * say they are loading more.
     */
    private boolean first = true;
    /**
     * Set until an adapter over messages exists; whichever of MyAsyncTask or the refresh succeeds
     * first creates the adapter and clears it.
     */
    private boolean loadfirst = true;


    /**
     * 按标题搜索的输入框
     */
    private EditText searchEdit;
    /**
     * 在查询时需要用到的临时商品集合
     */
    private List<MessagePlatDTO> searchlists;
    /**
     * 查询时提醒的位置
     */
    private int notixposition;
    /**
     * Preferences file "login"; both request builders read the user id from it, falling back to 1
     * when none is stored.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mypublishmessage_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //获取参数
        sp= this.getSharedPreferences("login", MODE_PRIVATE);
        //默认第一次加载
        MyAsyncTask myTask = new MyAsyncTask(MyPublishMessageActivity.this);
        // sp is assigned before the task starts because its background step reads it; messages is
        // created further down, which works because onPostExecute runs on the main thread only
        // after onCreate has returned.
        myTask.execute("");

        //标题
        TextView center = (TextView) findViewById(R.id.center);
        center.setText("发布信息记录");
        last = (TextView) findViewById(R.id.last);
        last.setBackgroundResource(R.drawable.pen);
        last.setOnClickListener(this);

        //返回按钮
        firstBtn = (LinearLayout) findViewById(R.id.fore);
        firstBtn.setOnClickListener(this);

        errorImg = (ImageView) findViewById(R.id.order_error);
        searchEdit = (EditText) findViewById(R.id.searchplatbuytitle);

        // Load-more footer; it is not attached here but later, by handle or the refresh, once more
        // than one page exists.
        foot = getLayoutInflater().inflate(R.layout.load_more,null);
        Button load_more=(Button)foot.findViewById(R.id.load_more);
        load_more.setOnClickListener(this);
        //ListView
        listview = (MyHeadListView) findViewById(R.id.messageplatbuy_list);


        messages = new ArrayList<MessagePlatDTO>();
        searchlists = new ArrayList<MessagePlatDTO>();

        // A cache color hint of 0 (transparent) lets the list background show through while
        // scrolling.
        listview.setCacheColorHint(0);

        listview.setOnScrollListener(this);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {

                // Row positions run one ahead of list indexes, so position 1 opens item 0.
                int i = position - 1;
                // Rows with no backing item (index -1, or past the end, such as the footer row)
                // are ignored.
                if (i < 0 || i >= (selectListFlag ? searchlists : messages).size()) return;

                // Both branches pass the same fields to the detail screen; they differ only in
                // which list they read.
                if (selectListFlag) {
                    Intent intent = new Intent(MyPublishMessageActivity.this, MessagePlatDeatilActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", searchlists.get(i).getMessagePlatName());
                    bundle.putString("title", searchlists.get(i).getMessagePlatTitle());
                    bundle.putString("time", searchlists.get(i).getMessagePlatPostTime());
                    bundle.putString("detail", searchlists.get(i).getMessagePlatDetail());
                    bundle.putString("type", searchlists.get(i).getMessagePlatType());
                    bundle.putString("phone",searchlists.get(i).getMessagePlatContact());
                    bundle.putString("image",searchlists.get(i).getMessagePlatPic());
                    bundle.putInt("id",searchlists.get(i).getMessagePlatId());
                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MyPublishMessageActivity.this, MessagePlatDeatilActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", messages.get(i).getMessagePlatName());
                    bundle.putString("title", messages.get(i).getMessagePlatTitle());
                    bundle.putString("time", messages.get(i).getMessagePlatPostTime());
                    bundle.putString("detail", messages.get(i).getMessagePlatDetail());
                    bundle.putString("type", messages.get(i).getMessagePlatType());
                    bundle.putString("phone",messages.get(i).getMessagePlatContact());
                    bundle.putString("image",messages.get(i).getMessagePlatPic());
                    bundle.putInt("id",messages.get(i).getMessagePlatId());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }

            }

        });

        /**
         * 根据输入的标题关键字过滤列表
         */
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                // The filtered list is rebuilt from scratch on every change, so deleting
                // characters widens the match again.
                searchlists.clear();
                if(s.length()!=0){
                    errorImg.setVisibility(View.VISIBLE);

                    // A new listener replaces the previous one on each keystroke; setting the text
                    // to "" triggers this watcher again with an empty string.
                    errorImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            searchEdit.setText("");
                        }});
                    synchronized (MyPublishMessageActivity.this) {
                        // Matching is a case-sensitive substring test on the title: typing "ab"
                        // keeps a title "cab" but not "CAB". Items are the same DTO objects as in
                        // messages.
                        for (notixposition = 0; notixposition < messages.size(); notixposition++) {
                            if(messages.get(notixposition).getMessagePlatTitle().indexOf(s.toString())!=-1){
                                searchlists.add(messages.get(notixposition));
                            }
                        }
                    }
                    // A fresh adapter, with its own bitmap loader, is built for every keystroke
                    // and bound to the list.
                    adapter = new MessagePlatAdapter(MyPublishMessageActivity.this, searchlists,listview);
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    selectListFlag =true;
                }else{
                    // With the box empty, an adapter over the full messages list is restored and
                    // clicks read messages again.
                    errorImg.setVisibility(View.GONE);
                    adapter = new MessagePlatAdapter(MyPublishMessageActivity.this, messages,listview);
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    selectListFlag =false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {

            @Override
            public void onRefresh() {


                // With no network, no request is made and the refresh state is ended at once.
                boolean state = NetworkDetector.detect(MyPublishMessageActivity.this);

                if (!state) {

                    Toast.makeText(MyPublishMessageActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
                    listview.onRefreshComplete();
                } else {
                    new AsyncTask<String, Integer, String>() {

                        @Override
                        protected String doInBackground(String... params) {
                            String result = null;
                            try {
                                // Exceptions from the request are swallowed, leaving result null;
                                // a null or unparsable reply then fails in onPostExecute and lands
                                // in its catch.
                                result = InitData();
                                Thread.sleep(1000l);
                            } catch (Exception e) {

                            }
                            return result;
                        }

                        protected void onPostExecute(String result) {
                            System.out.print(result);

                            try {

                                JSONObject jo = new JSONObject(result);
                                // The "result" key chooses the outcome: "success" carries data,
                                // "405" is shown as a timeout, "fail" as no posts, anything else
                                // as no data.
                                String r = jo.getString("result");
                                if ("success".equals(r)) {

                                    //解析返回的json
                                    JSONArray array = jo.optJSONArray("data");

                                    // A pull-to-refresh replaces the whole list with page 1 only,
                                    // whatever pages were loaded before, so the next page is 2.
                                    messages.clear();
                                    count = 2;
                                    maxpage = (jo.optInt("total") + 9) / 10;

                                    // optJSONArray gives null when "data" is absent, so this
                                    // throws and the catch shows the unstable-network toast.
                                    int size = array.length();

                                    for (int i = 0; i < size; i++) {
                                        JSONObject json = array.optJSONObject(i);

                                        MessagePlatDTO dt = new MessagePlatDTO();

                                        // The id arrives as a string and is parsed to int; a
                                        // non-numeric id throws and aborts the rest of the page.
                                        dt.setMessagePlatId(Integer.parseInt(json.getString("id")));
                                        dt.setMessagePlatName(json.getString("Nickname"));
                                        dt.setMessagePlatClick(json.getString("ClickRate"));
                                        dt.setMessagePlatContact(json.getString("Contact"));
                                        dt.setMessagePlatDetail(json.getString("Detail"));
                                        dt.setMessagePlatPic(json.getString("Pic"));
                                        dt.setMessagePlatPostTime(json.getString("PostTime"));
                                        dt.setMessagePlatUpdateTime(json.getString("UpdateTime"));
                                        dt.setMessagePlatType(json.getString("BType"));
                                        dt.setMessagePlatTitle(json.getString("Title"));

                                        messages.add(dt);
                                    }

                                    // After a failed first load there is no adapter yet: this page
                                    // gets the one that MyAsyncTask would have made.
                                    if (adapter == null) {
                                        // Clearing loadfirst stops a later MyAsyncTask page from
                                        // replacing this adapter.
                                        loadfirst = false;
                                        adapter = new MessagePlatAdapter(MyPublishMessageActivity.this, messages,listview);
                                        listview.setAdapter(adapter);
                                    }
                                    adapter.notifyDataSetChanged();
                                    listview.onRefreshComplete();

                                    // The footer is attached only when there is a second page and
                                    // it is not already on the list, so repeated refreshes never
                                    // add it twice.
                                    if(maxpage >1 && listview.getFooterViewsCount() == 0){
                                        listview.addFooterView(foot);
                                    }

                                } else if ("405".equals(r)){
                                    // onRefreshComplete is called on each outcome path, including
                                    // the catch, so the refresh state always ends.
                                    listview.onRefreshComplete();
                                    Toast.makeText(MyPublishMessageActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                                }else if("fail".equals(r)){
                                    listview.onRefreshComplete();
                                    Toast.makeText(MyPublishMessageActivity.this, "没有发布信息", Toast.LENGTH_SHORT).show();
                                }else{
                                    listview.onRefreshComplete();
                                    Toast.makeText(MyPublishMessageActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                System.out.print(e);
                                Toast.makeText(MyPublishMessageActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                                listview.onRefreshComplete();
                            }
                        }

                        protected String InitData() {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("action", "MyPublish"));
                            //获取用户ID
                            int userId=sp.getInt(EntitySp.USERID,1);
                            // Falls back to user id 1 when the preferences hold none.
                            params.add(new BasicNameValuePair("userId", userId + ""));
                            // A refresh always asks for page 1 whatever count holds.
                            params.add(new BasicNameValuePair("pageNum", "1"));

                            String serviceName = "Admin";

                            String result = NetworkService.getPostResult(serviceName, params);
                            Log.i("msg", result);

                            return result;
                        }

                    }.execute("");
                }

            }
        });

    }

    /**
     * Footer view shared by handle, the refresh task and onClick (through its load_more button).
     */
    View foot;

    /**
     * Runs on the main thread after each successful page. Example with total 25, so maxpage 3:
     * after page 1 count is 2 and the footer is added; after page 3 count is 4 and 3 < 4 removes
     * it. With total 5, maxpage 1 and count 2 remove it right away.
     */
    @SuppressLint("HandlerLeak")
    private Handler handle = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //通知改变
            adapter.notifyDataSetChanged();
            loadfinish = true;

            //加载完全部的数据，就移除这个尾部视图
            if (maxpage<count) {
                listview.removeFooterView(foot);
            }else if (listview.getFooterViewsCount() == 0){
                listview.addFooterView(foot);
            }
        };
    };

    long exit = 0L;

    /**
     * 获取发布信息的异步任务
     */
    @SuppressLint("HandlerLeak")
    class MyAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Progress dialog shown from construction until onPostExecute dismisses it.
         */
        ProgressDialog dialog;
        Context myContext;

        /**
         * The constructor shows the dialog, so the task must be built on the main thread, before
         * execute().
         */
        public MyAsyncTask(Context context) {
            this.myContext = context;
            if (first ) {
                dialog = ProgressDialog.show(
                        MyPublishMessageActivity.this, "", "正在获取数据,请稍等 …", true,
                        true);
                // show() is passed cancelable true, but this overrides it, so the back key cannot
                // close the dialog while a page loads.
                dialog.setCancelable(false);
                first = false;
            } else {
                dialog = ProgressDialog.show(
                        MyPublishMessageActivity.this, "", "正在加载更多数据,请稍等 …", true,
                        true);
                dialog.setCancelable(false);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // If the one-second sleep is interrupted, result keeps whatever the request
                // returned.
                result = InitData();
                Thread.sleep(1000l);
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Appends one page to messages; on any non-success outcome count is left unchanged, so the
         * next load-more asks for the same page again.
         */
        protected void onPostExecute(String result) {
            System.out.print(result);

            try {

                JSONObject jo = new JSONObject(result);
                String r = jo.getString("result");
                if ("success".equals(r)) {

                    //解析返回的json
                    JSONArray array = jo.optJSONArray("data");
                    // Pages of 10, rounded up: total 25 gives 3. A missing total gives 0.
                    maxpage = (jo.optInt("total") + 9) / 10;

                    int size = array.length();

                    for (int i = 0; i < size; i++) {
                        JSONObject json = array.optJSONObject(i);

                        MessagePlatDTO dt = new MessagePlatDTO();

                        dt.setMessagePlatId(Integer.parseInt(json.getString("id")));
                        dt.setMessagePlatName(json.getString("Nickname"));
                        dt.setMessagePlatClick(json.getString("ClickRate"));
                        dt.setMessagePlatContact(json.getString("Contact"));
                        dt.setMessagePlatDetail(json.getString("Detail"));
                        dt.setMessagePlatPic(json.getString("Pic"));
                        dt.setMessagePlatPostTime(json.getString("PostTime"));
                        dt.setMessagePlatUpdateTime(json.getString("UpdateTime"));
                        dt.setMessagePlatType(json.getString("BType"));
                        dt.setMessagePlatTitle(json.getString("Title"));

                        messages.add(dt);
                    }
                    // Only the first successful load binds an adapter; later pages reuse it and
                    // just grow messages.
                    if (loadfirst) {
                        //如果是第一次加载，创建适配器，并设置给列表
                        loadfirst = false;
                        adapter = new MessagePlatAdapter(MyPublishMessageActivity.this, messages,listview);
                        listview.setAdapter(adapter);
                    }
                    // The next load-more requests the following page; handle compares this new
                    // count with maxpage.
                    count ++;
                    // The message code 100 is not read by handle; any message triggers the same
                    // update.
                    handle.sendMessage(handle.obtainMessage(100, ""));

                } else if ("405".equals(r)){
                    Toast.makeText(MyPublishMessageActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                }else if("fail".equals(r)){
                    Toast.makeText(MyPublishMessageActivity.this, "没有发布信息", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(MyPublishMessageActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                System.out.print(e);
                Toast.makeText(MyPublishMessageActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                // Dismissed here and checked again below; the isShowing test keeps the second
                // dismiss from running on an already closed dialog.
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

            }

            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        protected String InitData() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", "MyPublish"));
            int userId=sp.getInt(EntitySp.USERID,1);
            params.add(new BasicNameValuePair("userId", userId + ""));
            // pageNum is count as it stands when the background step runs.
            params.add(new BasicNameValuePair("pageNum", count + ""));

            String serviceName = "Admin";

            String result = NetworkService.getPostResult(serviceName, params);
            Log.i("msg", result);

            return result;
        }
    }

    //点击监听
    @Override
    public void onClick(View v) {
        // Dispatches on view id for the title button, the back area and the footer's load-more
        // button.
        switch (v.getId()) {
            case R.id.last:
                // The pen button in the title bar opens PublicMessageActivity.
                Intent intent = new Intent(this, PublicMessageActivity.class);
                startActivity(intent);
                break;
            case R.id.fore:
                finish();
                break;
            case R.id.load_more:
                //加载下一页
                MyAsyncTask myTask = new MyAsyncTask(MyPublishMessageActivity.this);
                // The dialog from the new task stays up until the page arrives and cannot be
                // dismissed with back, so a second request cannot start from the footer in the
                // meantime.
                myTask.execute("");
                break;
        }
    }

    //捕捉返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity on its down event and consumes it; other keys go to
        // the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //以下此分页加载
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll events can arrive before the first page has created an adapter.
        if (adapter == null) return;
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

        // Reaching this state only logs; pages are loaded through the footer button, not by
        // scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& visibleLastIndex == lastIndex) {
            //如果是自动加载,可以在这里放置异步加载数据的代码
            Log.i("LOADMORE", "loading...");
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // Index of the last row on screen: first visible 5 with 8 rows visible gives 12.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * 自定义的adapter
     * 继承基本的Adapter适配器
     */
    class MessagePlatAdapter extends BaseAdapter {
        /**
         * The list handed in, not a copy, so additions to messages show after notifyDataSetChanged
         * without rebinding.
         */
        private List<MessagePlatDTO> list;
        private Context mContext;
        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        public ViewHolder viewHolder = null;
        private AsyncBitmapLoader asyncBitmapLoader;
        private ListView listview;

        public MessagePlatAdapter(Context mContext, List<MessagePlatDTO> list, ListView listview) {
            this.mContext = mContext;
            this.list = list;
            // Each adapter has its own loader; the callback below looks rows up through listview.
            asyncBitmapLoader = new AsyncBitmapLoader();
            this.listview = listview;
        }

        public Context getmContext() {
            return mContext;
        }

        public List<MessagePlatDTO> getList() {
            return list;
        }


        public void setList(List<MessagePlatDTO> list) {
            this.list = list;
        }

        //返回信息数量
        @Override
        public int getCount() {
            // Counts data items only; any footer view is outside this count.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, so ids shift when the list content changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //ViewHolder 相当于View的缓存
            if (convertView == null) {
                // A new row gets its child views looked up once and stored as the view's tag for
                // reuse.
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.messageplat_activity_item, null);

                viewHolder.messageplatimage = (ImageView) convertView.findViewById(R.id.messageplatimage);
                viewHolder.messageplattime = (TextView) convertView.findViewById(R.id.messageplattime);
                viewHolder.messageplatprice = (TextView) convertView.findViewById(R.id.messageplatprice);
                viewHolder.messageplattitle = (TextView) convertView.findViewById(R.id.messageplattitle);
                viewHolder.messageplatcontent = (TextView) convertView.findViewById(R.id.messageplatcontent);
                viewHolder.messageplattype = (TextView) convertView.findViewById(R.id.messageplattype);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row is blanked first so text and image from its previous item never
                // show for the new one.
                viewHolder = (ViewHolder) convertView.getTag();

                viewHolder.messageplattype.setText("");
                viewHolder.messageplatcontent.setText("");
                viewHolder.messageplattitle.setText("");
                viewHolder.messageplatprice.setText("");
                viewHolder.messageplattime.setText("");
                viewHolder.messageplatimage.setImageBitmap(null);
            }

            viewHolder.messageplatimage.setImageBitmap(null);
            // Tagging the image view with this item's picture name lets the async callback find
            // the row still showing that picture; a row recycled for another item has a different
            // tag and is skipped.
            viewHolder.messageplatimage.setTag(list.get(position).getMessagePlatPic());

            // Only a non-blank picture name is loaded, using EntitySp.IMAGEPATH as its prefix;
            // otherwise the placeholder is shown.
            if(list.get(position).getMessagePlatPic() != null && !"".equals(list.get(position).getMessagePlatPic().trim())){
                final String pic = list.get(position).getMessagePlatPic();
                Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.messageplatimage, EntitySp.IMAGEPATH+list.get(position).getMessagePlatPic(),
                        new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                // The view is looked up by tag at callback time rather than
                                // captured, because the captured row may by then be bound to
                                // another item.
                                ImageView iv = (ImageView)listview.findViewWithTag(pic);
                                if(iv != null){
                                    if(bitmap != null){
                                        iv.setImageBitmap(bitmap);
                                    }else{
                                        iv.setImageResource(R.drawable.floaw);
                                    }
                                }
                            }
                        });
                // A bitmap returned at once is shown; on null the placeholder stays until the
                // callback replaces it.
                if(bitmap == null){
                    viewHolder.messageplatimage.setImageResource(R.drawable.floaw);
                }else{
                    viewHolder.messageplatimage.setImageBitmap(bitmap);
                }
            }else{
                viewHolder.messageplatimage.setImageResource(R.drawable.floaw);
            }

            // FIT_XY stretches the image to the view's bounds, ignoring aspect ratio.
            viewHolder.messageplatimage.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.messageplattime.setText(list.get(position).getMessagePlatPostTime());

            viewHolder.messageplatcontent.setText(list.get(position).getMessagePlatDetail());
            viewHolder.messageplattitle.setText(list.get(position).getMessagePlatTitle());
            // The type is shown in brackets, e.g. a type T displays as "[T]".
            viewHolder.messageplattype.setText("[" + list.get(position).getMessagePlatType() + "]");
            // Rows typed "求购" get light green, every other type dark red.
            if ("求购".equalsIgnoreCase(list.get(position).getMessagePlatType())) {

                viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.lightgreen));
            } else {
                viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.darkred));
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored as that row's tag.
         */
        public class ViewHolder {
            public ImageView messageplatimage;
            public TextView messageplattype;
            public TextView messageplattitle;
            public TextView messageplatcontent;
            private TextView messageplattime;

            public TextView messageplatprice;
        }
    }
}
