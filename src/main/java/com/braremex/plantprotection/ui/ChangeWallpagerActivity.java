/*
 * Shows every picture under assets/wallpaper in a grid and lets the user pick one. The grid's
 * count comes from the file names listed here, while each cell's bitmap is fetched by position
 * from KXApplication, which lists the same folder. The two therefore stay aligned only while that
 * folder is unchanged. A pick updates the application's in-memory position and the "login"
 * preferences before the screen closes.
 */
package com.braremex.plantprotection.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braremex.plantprotection.R;
import com.braremex.plantprotection.util.EntitySp;

import java.io.IOException;

/**
 * 更换个人中心的壁纸: 显示assets/wallpaper下的图片, 选中后保存位置并返回RESULT_OK
 */
public class ChangeWallpagerActivity extends Activity implements View.OnClickListener {
	private GridView mDisplay;
	private KXApplication mKXApplication;
	/**
	 * 壁纸文件名
	 */
	private String[] mWallpagersName = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changewallpager_activity);
		mKXApplication = (KXApplication) getApplication();
		((TextView) findViewById(R.id.center)).setText("更换壁纸");
		findViewById(R.id.last).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.fore)).setOnClickListener(this);
		try {
			// If listing fails, the array keeps its empty initial value, so the grid shows no
			// cells instead of failing on a null array.
			mWallpagersName = getAssets().list("wallpaper");
		} catch (IOException e) {
			e.printStackTrace();
		}
		mDisplay = (GridView) findViewById(R.id.changewallpager_display);
		mDisplay.setAdapter(new WallpagerAdapter());
		mDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// Setting the application field makes the new choice take effect at once, without
				// waiting for the preference to be read back.
				mKXApplication.mWallpagerPosition = i;
				// 保存壁纸位置, 个人中心每次创建时读取
				SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
				// The position is stored as text, so whatever reads it must parse it back to an
				// int.
				editor.putString(EntitySp.POSITION, String.valueOf(i));
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		}
	}

	class WallpagerAdapter extends BaseAdapter {

		public int getCount() {
			return mWallpagersName.length;
		}

		public Object getItem(int position) {
			return mWallpagersName[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(ChangeWallpagerActivity.this);
				// Converts 100 density-independent pixels to real pixels, so on a density-2.0
				// screen each cell is 200 px tall.
				int height = (int) (100 * getResources().getDisplayMetrics().density);
				image.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// Recycled cells are reused as they are, and only their bitmap is replaced below.
				image = (ImageView) convertView;
			}
			// The bitmap comes from the application's soft-reference cache, or from a fresh
			// decode, or from the default picture if the position cannot be loaded.
			image.setImageBitmap(mKXApplication.getTitleWallpager(position));
			return image;
		}
	}
}
