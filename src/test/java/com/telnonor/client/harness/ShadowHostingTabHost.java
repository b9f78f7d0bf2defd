package com.telnonor.client.harness;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost code run under Robolectric (its own shadow only records tabs), so that a
 * TabActivity hosts its tab activities through {@link ShadowHostingActivityManager}.
 */
@Implements(TabHost.class)
public class ShadowHostingTabHost extends ShadowViewGroup {
}
