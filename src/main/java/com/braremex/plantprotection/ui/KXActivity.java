package com.braremex.plantprotection.ui;

import android.app.Activity;

/**
 * 个人中心的基类
 */
public class KXActivity extends Activity {
}
