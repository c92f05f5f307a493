/*
 * Shows one expert's details passed in by the caller and lets the user phone them. onCreate fills
 * the name, phone, type and profile views straight from the intent extras. It loads the photo from
 * EntitySp.IMAGEPATH followed by the "image" extra. The header's right-hand button dials whatever
 * number the phone view shows.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;

public class ExpertDetailActivity extends Activity implements View.OnClickListener {
	private TextView last;
	private LinearLayout firstBtn;
	private ImageView expert_image;
	private TextView expert_name;
	private TextView expert_phone;
	private TextView expert_type;
	private TextView expert_profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expert_detail);

		// 设置标题
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("专家信息");

		last = (TextView) findViewById(R.id.last);
		// The header's right-hand view becomes the call button, handled by the R.id.last case in
		// onClick.
		last.setBackgroundResource(R.drawable.icon_phone03);
		last.setOnClickListener(this);

		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		expert_image = (ImageView) findViewById(R.id.expert_image);
		expert_name = (TextView) findViewById(R.id.expert_name);
		expert_phone = (TextView) findViewById(R.id.expert_phone);
		expert_type = (TextView) findViewById(R.id.expert_type);
		expert_profile = (TextView) findViewById(R.id.expert_profile);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		expert_name.setText(bundle.getString("name"));
		expert_phone.setText(bundle.getString("phone"));
		expert_type.setText(bundle.getString("type"));
		expert_profile.setText(bundle.getString("profile"));

		ChangeRoundUtil cru = new ChangeRoundUtil();

		String image = bundle.getString("image");
		// A null or empty image name skips loading and shows the default expert drawable.
		if (image != null && !"".equals(image)) {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// A bitmap returned right away is shown rounded by ChangeRoundUtil. When the return is
			// null, the placeholder is set instead, and the callback replaces it later with the
			// bitmap as loaded, without rounding.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(expert_image,
					EntitySp.IMAGEPATH + image, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							expert_image.setImageBitmap(bitmap);
						}
					});
			if (null == bitmap) {
				expert_image.setImageResource(R.drawable.expert);
			} else {
				expert_image.setImageBitmap(cru.toRoundBitmap(bitmap));
			}
		} else {
			expert_image.setImageResource(R.drawable.expert);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			// The number is read from the TextView, so it is whatever the "phone" extra held.
			// ACTION_CALL dials immediately rather than opening the dialer.
			Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + expert_phone.getText().toString()));
			startActivity(dialIntent);
			break;
		}
	}

}
