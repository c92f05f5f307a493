/*
 * Map screen that plots delivery sites and lets the user pick one. onCreate parses the JSON in the
 * "sites" extra into SiteDTO objects. addOverlay then turns each site into a marker on one
 * CustomItemizedOverlay, in the same order, so a tapped marker's index is also its index in sites.
 * Tapping a marker opens a dialog with the site's details and a call button; confirming stores the
 * site in the "login" preferences and closes the screen. The map manager starts on resume, stops
 * on pause and is destroyed with the activity.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.braremex.plantprotection.dto.SiteDTO;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaidumapActivity extends Activity implements View.OnClickListener {

	private MapView mapView;
	private MapController mapController;
	private BMapManager mapManager;
	private Drawable marker;
	private LinearLayout firstBtn;
	/**
	 * Filled once in onCreate. Its order must match the overlay items, because onTap looks sites
	 * up by item index.
	 */
	private List<SiteDTO> sites;
	List<Overlay> mapOverlays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is created and initialised before setContentView inflates the layout holding
		// the MapView.
		mapManager = new BMapManager(this);
		mapManager.init("YOUR_BAIDU_MAP_KEY",
				new MKGeneralListener() {
					@Override
					public void onGetNetworkState(int error) {
					}

					@Override
					public void onGetPermissionState(int error) {
						// 300: key授权失败
						if (error == 300) {
							Toast.makeText(BaidumapActivity.this,
									"key无效", Toast.LENGTH_LONG).show();
						}
					}
				});
		setContentView(R.layout.activity_map);

		TextView text = (TextView) findViewById(R.id.center);
		text.setText("选择配送点");
		TextView last = (TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		sites = new ArrayList<SiteDTO>();
		// Expects an object with a "data" array whose entries carry id, Name, Tel, LONG, LAT and
		// Address as strings. A missing field throws JSONException, which ends the loop and keeps
		// only the sites already read.
		String sitesJson = getIntent().getExtras().getString("sites");
		try {
			JSONObject json=new JSONObject(sitesJson);
			JSONArray array=json.optJSONArray("data");
			for(int i=0;i<array.length();i++){
				JSONObject j=array.optJSONObject(i);
				SiteDTO site=new SiteDTO();
				site.setSiteId(j.getString("id"));
				site.setSiteName(j.getString("Name"));
				site.setSiteTel(j.getString("Tel"));
				site.setSiteLng(j.getString("LONG"));
				site.setSiteLat(j.getString("LAT"));
				site.setSiteAddress(j.getString("Address"));
				sites.add(site);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();
		addOverlay();
		mapController = mapView.getController();
		// With no sites the map centres on a fixed point; otherwise it centres on the first site.
		// Coordinates are degrees scaled by 1,000,000 and cast to int, so a LAT of "22.5" becomes
		// 22500000.
		if (sites.size() == 0) {
			GeoPoint gp = new GeoPoint(30380000, 114330000);
			mapController.setCenter(gp);
		} else {
			mapController.setCenter(new GeoPoint((int) (Double.parseDouble(sites.get(0).getSiteLat()) * 1000000), (int) (Double.parseDouble(sites.get(0).getSiteLng()) * 1000000)));
		}
		mapController.setZoom(9);
		mapView.setTraffic(true);
	}

	void addOverlay() {
		marker = getResources().getDrawable(R.drawable.tips);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		// Clearing first means a repeat call replaces the markers instead of stacking a second
		// overlay.
		mapView.getOverlays().clear();
		CustomItemizedOverlay itemizedOverlay = new CustomItemizedOverlay(
				marker, this);
		for (int i = 0; i < sites.size(); i++) {
			SiteDTO r = sites.get(i);
			GeoPoint point = new GeoPoint((int) (Double.parseDouble(r.getSiteLat()) * 1000000),
					(int) (Double.parseDouble(r.getSiteLng()) * 1000000));
			OverlayItem overlayItem = new OverlayItem(point, r.getSiteName(),
					r.getSiteAddress());
			overlayItem.setMarker(marker);
			itemizedOverlay.addItem(overlayItem);
		}
		mapView.getOverlays().add(itemizedOverlay);
		mapView.refresh();
	}

	/**
	 * android提供的监听全局事件的回调函数 如果你的事件处理完需要继续向外传播（即继续向父View和整个应用扩散）的话你就需要 返回false
	 * 否则你要是返回true的话就是告诉android 我这里已经将事件处理完了 ，事件不要再向外扩散了。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Reports RESULT_OK to the caller even when no site was chosen. A chosen site reaches
			// other screens through preferences, not through this result.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds its items in overlayItemList. The base class reads them through size() and
	 * createItem(i) whenever populate() runs.
	 */
	class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * 对overlays更进一步抽象并整合了一些方法用以解决overlay的新增，删除等
		 */
		private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
		/**
		 * Assigned only when the user confirms a site in the dialog.
		 */
		private SharedPreferences sp;
		private Context context;
		private View view;

		public CustomItemizedOverlay(Drawable drawable, Context context,
				SiteDTO d) {
			super(drawable);
			// Calling populate() on the still-empty list gives the base class a starting count of
			// zero items.
			populate();
			this.context = context;
		}

		public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
			super(defaultMarker);
			populate();
			this.context = context;
		}

		/**
		 * 地图层点击监听
		 *
		 * @param pt
		 *            点击的地理坐标
		 * @param mapView
		 *            地图View
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			super.onTap(pt, mapView);
			// Returning false after the base handling leaves the map tap unconsumed.
			return false;
		}

		/**
		 * 加入overlayItem到ItemizedOverlay
		 *
		 * @param overlayItem
		 */
		public void addOverlay(OverlayItem overlayItem) {
			// Unlike addItem, this does not call populate(), so the base class does not see the
			// item until populate runs again.
			overlayItemList.add(overlayItem);
		}

		/**
		 * 实现@{@link #createItem(int)}这个抽象方法，返回某序号下的overlayItem
		 */
		@Override
		protected OverlayItem createItem(int i) {
			return overlayItemList.get(i);
		}

		/**
		 * 返回overlayItem的大小
		 */
		@Override
		public int size() {
			return overlayItemList.size();
		}

		/**
		 * 加入一项OverlayItem类型的覆盖物显示
		 *
		 * @param item
		 */
		public void addItem(OverlayItem item) {
			overlayItemList.add(item);
			// populate() after each change makes the base class re-read size() and createItem().
			// addOverlay in the activity relies on this for every site.
			populate();
		}

		/**
		 * 移除指定序号的覆盖物显示项
		 *
		 * @param index
		 */
		public void removeItem(int index) {
			// Later items shift down one index, so they no longer line up with the same positions
			// in sites.
			overlayItemList.remove(index);
			populate();
		}

		/**
		 * 覆盖物监听一层，这里监听的是@{@link OverlayItem}类型的覆盖物
		 *
		 * 点击配送点标志后，弹出窗口显示该配送点信息。
		 */
		@Override
		protected boolean onTap(int i) {
			// When offline the method returns false and leaves the tap unhandled; true means the
			// dialog was shown.
			boolean networkFlag = NetworkDetector.detect(context);
			boolean result = false;
			if (!networkFlag) {
				Toast.makeText(context, "网络不可用，请检测网络连接状态！",
						Toast.LENGTH_SHORT).show();
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.dialoglayout, null);

				TextView text = (TextView) view.findViewById(R.id.name);
				// Uses i directly as an index into sites, which holds only while items were added
				// in sites order.
				text.setText("配送点:" + sites.get(i).getSiteName());

				TextView tel = (TextView) view.findViewById(R.id.tel);
				tel.setText("联系方式:" + sites.get(i).getSiteTel());

				TextView address = (TextView) view.findViewById(R.id.address);
				address.setText("地址:" + sites.get(i).getSiteAddress());

				TextView lng = (TextView) view.findViewById(R.id.lng);
				lng.setText("经度:" + sites.get(i).getSiteLng());

				TextView lat = (TextView) view.findViewById(R.id.lat);
				lat.setText("纬度:" + sites.get(i).getSiteLat());
				
				ImageView carme = (ImageView) view.findViewById(R.id.carme);

				carme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ACTION_CALL dials the site's number immediately instead of opening the
						// dialer, and it needs the call-phone permission.
						Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sites.get(i).getSiteTel()));
						context.startActivity(dialIntent);
					}
				});
				
				new AlertDialog.Builder(context)
						.setTitle("该配送点信息:").setView(view)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);

								SharedPreferences.Editor editor = sp.edit();
								// Stores the address followed directly by the name, with no
								// separator. finish() then closes the map activity without setting
								// a result, unlike the back key.
								editor.putString(EntitySp.SITE, sites.get(i)
										.getSiteAddress()
										+ sites.get(i).getSiteName());
								editor.commit();
								finish();
							}
						}).setNegativeButton("取消", null).show();
				result = true;
			}
			return result;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fore:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before its manager. mapManager is then nulled, so later null
		// checks skip it.
		mapView.destroy();
		if (mapManager != null) {
			mapManager.destroy();
			mapManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pausing stops the manager and resuming starts it again, so the SDK runs only between
		// resume and pause.
		mapView.onPause();
		if (mapManager != null) {
			mapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		if (mapManager != null) {
			mapManager.start();
		}
		super.onResume();
	}

}
