/*
 * Shows the signed-in user's service orders as a list paged ten at a time from the server, with
 * pull-to-refresh, scroll or tap paging, local text search and a tap-through to a detail screen.
 * onCreate wires the views and starts the first MyAsyncTask. Each task posts the current page
 * number and appends the parsed orders to the shared orders list; on success it advances count and
 * messages the handler, which re-enables loading and decides whether the footer stays. Refresh
 * always fetches page 1 and replaces the list. Search swaps the adapter to searchlists, and
 * selectListFlag tells clicks which list to read.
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
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.ServiceDTO;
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
 * 服务列表*/
public class ServiceListActivity extends Activity implements View.OnClickListener{
    /**
     * Rebound to a new OrderAdapter whenever the screen switches between orders and searchlists,
     * so the scroll listener's count always reflects the list currently on screen.
     */
    private OrderAdapter adapter;
    private MyHeadListView orderListview;
    private ImageView errorImg;
    private TextView fanhui;
    private LinearLayout layout;
    private LinearLayout firstBtn;
    private TextView last;
    private Button back;
    private EditText searchEdit;
    /**
     * Derived in onScroll as first visible position plus visible count minus 2, so it equals the
     * number of loaded rows exactly when the last visible row sits one past the last order, where
     * the footer is.
     */
    private int visibleLastIndex = 0; // 最后的可视项索引
    private int visibleItemCount; // 当前窗口可见项总数
    /**
     * True while the search box holds text; the click handler then reads rows from searchlists
     * instead of orders.
     */
    private boolean selectListFlag = false;
    /**
     * Set to 1 in onCreate before it is tested; it picks the label and role of fanhui there and
     * whether the back key finishes or asks for confirmation in onKeyDown.
     */
    private int type = 0;
    /**
     * The single footer view inflated in onCreate; the handler, both load tasks and the search
     * watcher attach or detach it according to maxpage and count.
     */
    View foot;
    /**
     * All orders loaded so far, in page order; MyAsyncTask appends each page to it, while a pull
     * refresh and the fanhui reload clear it.
     */
    private List<ServiceDTO> orders;
    /**
     * Subset of orders whose name or order number contains the search text, rebuilt on every text
     * change.
     */
    private List<ServiceDTO> searchlists;
    /**
     * Loop index of the search filter, kept as a field and advanced only while holding the
     * activity's lock.
     */
    private int notixposition;
    private SharedPreferences sp;
    int number = 10;
    /**
     * Page number the next MyAsyncTask will request, starting at 1; it is incremented after each
     * successful page and set to 2 by a refresh that has just fetched page 1.
     */
    int count = 1;
    /**
     * False from the moment a scroll-triggered load starts until its task finishes, so the scroll
     * listener starts no second load meanwhile.
     */
    boolean loadfinish = true;
    /**
     * Page count derived from the server's total at ten orders per page; 0 when total is empty.
     */
    int maxpage = 1;
    /**
     * While true, the next MyAsyncTask constructor shows a progress dialog and clears this, so
     * only the first load after onCreate or after a fanhui reload shows it.
     */
    private boolean first = true;
    /**
     * While true, the next successful page binds a fresh adapter over orders; cleared on that
     * success and set again by the fanhui reload.
     */
    private boolean loadfirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);
        ExitApplication.getInstance().addActivity(this);
        // 软键盘默认隐藏
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The user id stored in these preferences goes into every order request, with 0 sent when
        // none is stored.
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        // Starts loading page 1 before the views below are looked up; onPostExecute is delivered
        // later on the main thread, after onCreate has returned, so the list and adapter exist by
        // then.
        MyAsyncTask myTask = new MyAsyncTask(this);
        myTask.execute("");
        TextView title = (TextView)this.findViewById(R.id.center);
        title.setText("全部服务订单");
        last = (TextView) this.findViewById(R.id.last);
        last.setBackgroundResource(R.drawable.tab_contact);
        last.setOnClickListener(this);
        //返回按钮隐藏
        back = (Button) this.findViewById(R.id.back);
        back.setVisibility(View.INVISIBLE);
        fanhui = (TextView) this.findViewById(R.id.fanhui);
        layout = (LinearLayout) this.findViewById(R.id.layout);
        layout.setVisibility(View.GONE);
        // Fixed to 1 right before the test, so the first branch runs and fore becomes the visible
        // way back.
        type = 1;
        if (type == 1) {
            firstBtn = (LinearLayout) this.findViewById(R.id.fore);
            firstBtn.setVisibility(View.VISIBLE);
            firstBtn.setOnClickListener(this);
            back.setVisibility(View.VISIBLE);
            fanhui.setVisibility(View.VISIBLE);
            fanhui.setText("返回");
        } else {
            fanhui.setText("刷新");
            fanhui.setOnClickListener(this);
            fanhui.setVisibility(View.GONE);
        }
        errorImg = (ImageView) this.findViewById(R.id.order_error);

        searchEdit = (EditText) this.findViewById(R.id.searchtitle);
        // Inflated without a parent; the same view object is attached and detached as the list
        // footer throughout.
        foot = this.getLayoutInflater().inflate(R.layout.progress, null);
        orderListview = (MyHeadListView) this.findViewById(R.id.order_list);
        orders = new ArrayList<ServiceDTO>();
        searchlists = new ArrayList<ServiceDTO>();
        // A zero cache colour hint makes the list draw its real background while scrolling instead
        // of a solid fill.
        orderListview.setCacheColorHint(0);
        adapter = new OrderAdapter(this, orders);
        orderListview.setAdapter(adapter);
        orderListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 10 orders, the header at position 0, rows at 1 to 10 and the
                // footer at 11, seeing positions 3 to 11 makes onScroll store 3 + 9 - 2 = 10,
                // which matches lastIndex 10, so a settled list showing the footer starts the next
                // page.
                int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
                int lastIndex = itemsLastIndex + 1/* +1最后一条显示更多的项 */;
                // No second load starts while one is still running.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && visibleLastIndex == lastIndex && loadfinish) {

                    // 滚动到底部时自动加载下一页
                    MyAsyncTask myTask = new MyAsyncTask(ServiceListActivity.this);
                    // Cleared before execute so a second idle event during this load fails the
                    // check above; onPostExecute and the handler set it back.
                    loadfinish = false;
                    myTask.execute("");
                    Log.i("LOADMORE", "loading...");

                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                ServiceListActivity.this.visibleItemCount = visibleItemCount;
                // Minus one for zero-based positions and one more for the header row, giving the
                // data index the last visible row would have.
                visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
                // Stored on the list view itself on every scroll.
                orderListview.firstItemIndex = firstVisibleItem;
            }
        });
        orderListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        // 点击头部、底部栏无效
                        position = position - 1;
                        List<ServiceDTO> current = selectListFlag ? searchlists : orders;
                        if (position < 0 || position >= current.size()) {
                            return;
                        }
                        if (selectListFlag) {
                            // 查询列表
                                Intent intent = new Intent(ServiceListActivity.this,
                                        MyServiceDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // The detail screen receives each order field as a separate string
                                // extra under these keys; both branches send the same keys and
                                // differ only in the source list.
                                bundle.putString("name", searchlists.get(position).getServiceName());
                                bundle.putString("time", searchlists.get(position).getServiceTime());
                                bundle.putString("state", searchlists.get(position).getServiceState());
                                bundle.putString("id", searchlists.get(position).getServiceId());
                                bundle.putString("price", searchlists.get(position).getServicePrice());
                                bundle.putString("area", searchlists.get(position).getServiceArea());
                                bundle.putString("orderNumber", searchlists.get(position).getServiceOrderNumber());
                                bundle.putString("plant", searchlists.get(position).getServicePlant());
                                bundle.putString("fatherName", searchlists.get(position).getServiceFatherName());
                                intent.putExtras(bundle);
                                startActivity(intent);
                        } else {
                            // 正常列表
                                Intent intent = new Intent(ServiceListActivity.this,
                                        MyServiceDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", orders.get(position).getServiceName());
                                bundle.putString("time", orders.get(position).getServiceTime());
                                bundle.putString("state", orders.get(position).getServiceState());
                                bundle.putString("id", orders.get(position).getServiceId());
                                bundle.putString("price", orders.get(position).getServicePrice());
                                bundle.putString("area", orders.get(position).getServiceArea());
                                bundle.putString("orderNumber", orders.get(position).getServiceOrderNumber());
                                bundle.putString("plant", orders.get(position).getServicePlant());
                                bundle.putString("fatherName", orders.get(position).getServiceFatherName());
                                intent.putExtras(bundle);
                                startActivity(intent);
                        }
                    }

                });
        orderListview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
            public void onRefresh() {
                // 判断网络是否可用
                boolean networkState = NetworkDetector.detect(ServiceListActivity.this);
                if (!networkState) {
                    Toast.makeText(ServiceListActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
                    orderListview.onRefreshComplete();
                } else {
                    // Clearing the search text fires onTextChanged with empty text, which rebinds
                    // the adapter to orders and clears selectListFlag before the new data arrives.
                    searchEdit.setText("");
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            String resultData = null;
                            try {
                                // Any exception from the request or the pause is swallowed,
                                // leaving resultData null, and the parse in onPostExecute then
                                // fails into its catch.
                                resultData = InitData();
                                // The one-second pause runs on the background thread, after the
                                // response is already in.
                                Thread.sleep(1000);

                            } catch (Exception e) {
                            }
                            return resultData;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            System.out.print(result);
                            try {
                                JSONObject jo = new JSONObject(result);
                                String resultStr = jo.getString("result");
                                if("success".equals(resultStr)){
                                    // Example: total 25 gives 25 % 10 = 5, so maxpage = 2 + 1 = 3,
                                    // while total 30 gives exactly 3. A missing total key makes
                                    // getString throw, which lands in the catch below.
                                    if(jo.getString("total") == null || "".equals(jo.getString("total"))){
                                        maxpage = 0;
                                    } else if(Integer.parseInt(jo.getString("total"))%10 == 0) {
                                        maxpage = Integer.parseInt(jo.getString("total"))/10;
                                    } else {
                                        maxpage = Integer.parseInt(jo.getString("total"))/10+1;
                                    }
                                    JSONArray array = jo.optJSONArray("data");
                                    // The list is replaced rather than appended to, since this
                                    // request always asks for page 1.
                                    orders.clear();
                                    // Page 1 is back, so the next scroll load asks for page 2.
                                    count = 2;
                                    //刷新时移除底部加载更多
                                    orderListview.removeFooterView(foot);
                                    for(int i = 0; i < array.length(); i++) {
                                        JSONObject json = array.optJSONObject(i);
                                        ServiceDTO dt = new ServiceDTO();
                                        dt.setServiceId(json.getString("id"));
                                        dt.setServiceName(json.getString("Name"));
                                        dt.setServiceArea(json.getString("Area"));
                                        dt.setServiceOrderNumber(json.getString("Code"));
                                        dt.setServicePrice(json.getString("Price"));
                                        dt.setServiceState(json.getString("State"));
                                        dt.setServiceTime(json.getString("CreateTime"));
                                        dt.setServicePlant(json.getString("ServiceName"));
                                        dt.setServiceFatherName(json.getString("TypeName"));
                                        orders.add(dt);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Every path in this method, the catch included, ends the
                                    // refresh indicator.
                                    orderListview.onRefreshComplete();
                                    // The footer was removed above, so adding it here when more
                                    // pages exist never attaches it twice.
                                    if(maxpage>1){
                                        orderListview.addFooterView(foot);
                                    }
                                } else if("405".equals(resultStr)) {
                                    orderListview.onRefreshComplete();
                                    Toast.makeText(ServiceListActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                                }else {
                                    orderListview.onRefreshComplete();
                                    Toast.makeText(ServiceListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                System.out.print(e);
                                orderListview.onRefreshComplete();
                                Toast.makeText(ServiceListActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Same request as MyAsyncTask.InitData but with pageNum fixed at 1,
                        // independent of count.
                        protected String InitData() {
                            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                            paramList.add(new BasicNameValuePair("action", "myServiceOrder"));
                            paramList.add(new BasicNameValuePair("pageNum", (1)+""));
                            paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID,0)+""));
                            String url = "Admin";
                            String result = NetworkService.getPostResult(url, paramList);
                            Log.i("msg", result);
                            return result;
                        }
                    }.execute("");
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Cleared first so each keystroke filters from the full orders list rather than
                // narrowing the previous results.
                searchlists.clear();
                if (s.length() != 0) {
                    errorImg.setVisibility(View.VISIBLE);
                    // errorImg acts as a clear button while text is present: tapping it empties
                    // the box, which re-enters this method with empty text.
                    errorImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            searchEdit.setText("");
                        }
                    });
                    // The match is a plain, case-sensitive substring test on the service name or
                    // the order number.
                    synchronized (ServiceListActivity.this) {
                        notixposition = 0;
                        while (notixposition < orders.size()) {
                            if (orders.get(notixposition).getServiceName().indexOf(s.toString())!= -1
                                || orders.get(notixposition).getServiceOrderNumber().indexOf(s.toString())!= -1) {
                                searchlists.add(orders.get(notixposition));
                            }
                            notixposition++;
                        }
                    }
                    // A new adapter over searchlists replaces the old one, and with the footer
                    // detached the scroll check above cannot reach its trigger row while results
                    // are shown.
                    adapter = new OrderAdapter(ServiceListActivity.this, searchlists);
                    orderListview.removeFooterView(foot);
                    adapter.notifyDataSetChanged();
                    orderListview.setAdapter(adapter);
                    selectListFlag = true;
                } else {
                    errorImg.setVisibility(View.GONE);
                    // Rebinding to orders shows every order loaded so far, including pages that
                    // arrived while a search was shown.
                    adapter = new OrderAdapter(ServiceListActivity.this, orders);
                    // The footer returns only when there is more than one page to fetch and it is
                    // not already there.
                    if(maxpage > 1 && orderListview.getFooterViewsCount() == 0){
                        orderListview.addFooterView(foot);
                    }
                    adapter.notifyDataSetChanged();
                    orderListview.setAdapter(adapter);
                    selectListFlag = false;
                }

            }

        });
    }
    /**
     * Created as the activity is built on the main thread, so messages sent from onPostExecute are
     * handled there after that task's callback returns.
     */
    Handler handle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 100 is handled; MyAsyncTask sends it after each successful page, once
            // count already points at the next page.
            if(msg.what==100){
                adapter.notifyDataSetChanged();
                loadfinish = true;
                // Example: total 21 gives maxpage 3; after page 1 count is 2 and the footer is
                // added, and after page 3 count is 4, so 3 < 4 removes it. With maxpage 0 it is
                // always removed.
                if(maxpage<count){
                    orderListview.removeFooterView(foot);
                }else{
                    orderListview.addFooterView(foot);
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In the type 1 setup fore is shown and simply leaves this screen.
            case R.id.fore:
                finish();
                break;
            case R.id.last:
                Intent intent = new Intent(ServiceListActivity.this,
                        PersonMessageActivity.class);
                startActivity(intent);
                break;
            // Full reload: page numbering, the progress dialog and the first-bind flag are reset
            // and loaded orders dropped before page 1 is requested again.
            case R.id.fanhui:
                count = 1;
                first = true;
                loadfirst = true;
                orders.clear();
                MyAsyncTask myTask = new MyAsyncTask(ServiceListActivity.this);
                myTask.execute("");
                break;
            case R.id.load_more:
                // 按下底部栏，加载更多
                MyAsyncTask myTask1 = new MyAsyncTask(ServiceListActivity.this);
                myTask1.execute("");
                // The footer goes at once; the handler decides after the page arrives whether it
                // comes back.
                orderListview.removeFooterView(foot);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With type 1 the back key just closes this screen; otherwise a dialog asks first and
        // calls ExitApplication's exit on confirm.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if(type == 1){
                finish();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示：").setMessage("您确定退出系统吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                ExitApplication.getInstance().exit();
                            }
                        }).setNegativeButton("取消", null).show();
            }
            // The key is consumed in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //加载数据
    class MyAsyncTask extends AsyncTask<String, Integer, String> {

        Context myContext;
        /**
         * Set only when the constructor creates it, so it stays null for later tasks; the dismiss
         * checks below allow for that.
         */
        ProgressDialog dialog;

        /**
         * Every caller builds the task on the main thread, so the dialog is shown from there; it
         * cannot be cancelled by the user.
         */
        public MyAsyncTask(Context context) {
            myContext = context;
            if(first){
                dialog = ProgressDialog.show(ServiceListActivity.this, "", "正在获取数据,请稍等 …", true, true);
                dialog.setCancelable(false);
                first = false;
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String resultData = null;

            try {
                // Any exception is swallowed and leaves resultData null, which then fails the
                // parse in onPostExecute.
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
                // Any other result, 405 included, leaves orders, count and maxpage unchanged, so
                // the next load asks for the same page again.
                if("success".equals(resultStr)){
                    if(jo.getString("total") == null || "".equals(jo.getString("total"))){
                        maxpage = 0;
                    } else {
                        // Rounds total up to whole pages of 10: 21 gives 3 and 20 gives 2. The footer
                        // logic in the handler compares this value with count.
                        maxpage = (Integer.parseInt(jo.getString("total"))+9)/10;
                    }
                    JSONArray array = jo.optJSONArray("data");
                    // Orders are appended, not replaced, so scroll and tap loads grow the list in
                    // page order.
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        ServiceDTO dt = new ServiceDTO();
                        dt.setServiceId(json.getString("id"));
                        dt.setServiceName(json.getString("Name"));
                        dt.setServiceArea(json.getString("Area"));
                        dt.setServiceOrderNumber(json.getString("Code"));
                        dt.setServicePrice(json.getString("Price"));
                        dt.setServiceState(json.getString("State"));
                        dt.setServiceTime(json.getString("CreateTime"));
                        dt.setServicePlant(json.getString("ServiceName"));
                        dt.setServiceFatherName(json.getString("TypeName"));
                        orders.add(dt);
                    }
                    // The footer is detached here and may be added back by the handler once the
                    // new count is known.
                    if(orderListview.getFooterViewsCount()>0){
                        orderListview.removeFooterView(foot);
                    }
                    // Only the first successful load binds a new adapter over orders; later pages
                    // rely on the handler's notifyDataSetChanged on whatever adapter is current.
                    if (loadfirst) {
                        loadfirst = false;
                        adapter = new OrderAdapter(ServiceListActivity.this, orders);
                        orderListview.setAdapter(adapter);
                    }
                    // fanhui holds the refresh text only outside the type 1 setup, where it serves
                    // as a reload button: hidden after success, shown after a failure.
                    if("刷新".equals(fanhui.getText().toString())){
                        fanhui.setVisibility(View.GONE);
                    }
                    // Advanced only on success and before the message is sent, so the handler
                    // compares maxpage with the next page to fetch.
                    count++;
                    handle.sendMessage(handle.obtainMessage(100, ""));
                } else if("405".equals(resultStr)) {
                    Toast.makeText(ServiceListActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                    if("刷新".equals(fanhui.getText().toString())){
                        fanhui.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Toast.makeText(ServiceListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                    if("刷新".equals(fanhui.getText().toString())){
                        fanhui.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.i("order", "-----" + e);
                fanhui.setVisibility(View.VISIBLE);
                Toast.makeText(ServiceListActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
                if(dialog!=null&&dialog.isShowing())
                    dialog.dismiss();
            }

            if(dialog!=null&&dialog.isShowing())
                dialog.dismiss();
            // Reset on every outcome so a failed scroll load does not block later ones; the
            // handler sets it again after a success.
            loadfinish = true;
        }

        protected String InitData() {
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("action", "myServiceOrder"));
            // Read on the background thread when the request is built, so it is the page number
            // current when the task starts running.
            paramList.add(new BasicNameValuePair("pageNum", count+""));
            paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID,0)+""));
            String url = "Admin";
            String result = NetworkService.getPostResult(url, paramList);
            Log.i("msg", result);
            return result;
        }
    }

    /**
     * Binds a list of ServiceDTO to two-text rows; it keeps the list reference it is given, so
     * changes to that list show after notifyDataSetChanged.
     */
    class OrderAdapter extends BaseAdapter {
        private Context mContext;

        /**
         * Refers to the holder of the row bound most recently; getView reassigns it on every call.
         */
        public ViewHolder viewHolder = null;

        private List<ServiceDTO> list;

        public OrderAdapter(Context mContext, List<ServiceDTO> list) {
            this.mContext = mContext;
            this.list = list;
        }

        public Context getmContext() {
            return mContext;
        }

        public List<ServiceDTO> getList() {
            return list;
        }

        public void setList(List<ServiceDTO> list) {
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
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so the two TextViews are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.loan_item, null);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.money = (TextView) convertView.findViewById(R.id.money);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The money view shows the service name and the time view the type name; concatenating
            // with an empty string prints a null field as the text null instead of failing.
            viewHolder.money.setText(""+list.get(position).getServiceName());
            viewHolder.time.setText(""+list.get(position).getServiceFatherName());
            return convertView;
        }

        public class ViewHolder {
            public TextView time,money;
        }
    }
}
