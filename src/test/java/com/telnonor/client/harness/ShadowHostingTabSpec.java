package com.telnonor.client.harness;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec code run under Robolectric. */
@Implements(TabHost.TabSpec.class)
public class ShadowHostingTabSpec {
}
