/*
 * Lets the user take a new photo or pick one from the gallery, and hands back its absolute file
 * path. take_photo makes a timestamped .jpg under plant/ on external storage and asks the camera
 * to write to it. pick_photo opens the image picker, and the content Uri it returns is resolved
 * through MediaStore's DATA column. onActivityResult returns picturePath with RESULT_OK only when
 * a path was found and always finishes, so otherwise the caller sees a cancel.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * 选择图片: 拍照或从相册选取, 返回图片的绝对路径(extra "picturePath")
 */
public class Photo_SelectActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the gallery result.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private Button take_photo;// 拍照
	private Button pick_photo;// 从相册选择
	/**
	 * Filled before the camera starts, because when EXTRA_OUTPUT is set the result intent need not
	 * carry the image location.
	 */
	private String photoPath;// 拍照保存的路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select);
		take_photo = (Button) findViewById(R.id.take_photo);
		take_photo.setOnClickListener(this);
		pick_photo = (Button) findViewById(R.id.pick_photo);
		pick_photo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_photo:
			File dir = new File(Environment.getExternalStorageDirectory() + "/plant/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			photoPath = file.getAbsolutePath();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			try {
				startActivityForResult(camera, TAKE_PHOTO);
			} catch (Exception e) {
				Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.pick_photo:
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(i, PICK_PHOTO);
			} catch (Exception e) {
				Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String picturePath = null;
		if (resultCode == RESULT_OK) {
			// The file must exist, so a camera that reports OK without saving anything gives no
			// result.
			if (requestCode == TAKE_PHOTO && photoPath != null && new File(photoPath).exists()) {
				picturePath = photoPath;
			} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
				// 通过MediaStore的DATA列把选中的图片转成文件路径
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(),
						filePathColumn, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					}
					cursor.close();
				}
			}
		}
		// 取消或没有取得图片时不返回结果
		if (picturePath != null) {
			Intent intent = new Intent();
			intent.putExtra("picturePath", picturePath);
			setResult(RESULT_OK, intent);
		}
		// Finishing in every case means each launch of this screen serves a single pick.
		finish();
	}
}
