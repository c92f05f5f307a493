package com.braremex.plantprotection.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Robolectric's own TabActivity shadow returns a new empty TabHost: this one calls through to the real methods. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
