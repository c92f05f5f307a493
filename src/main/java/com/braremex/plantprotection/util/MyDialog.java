/*
 * Confirmation dialog for leaving the app. The layout named dialog must provide button_ok and
 * button_cancel.
 */
package com.braremex.plantprotection.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.braremex.plantprotection.ExitApplication;
import com.braremex.plantprotection.R;

/**
 * 退出系统的确认框
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the application-wide exit runs, so it closes
				// first.
				dismiss();
				ExitApplication.getInstance().exit();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
