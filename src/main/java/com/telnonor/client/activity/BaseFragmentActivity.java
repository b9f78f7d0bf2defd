package com.telnonor.client.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 首页各标签页的基类。
 */
public class BaseFragmentActivity extends FragmentActivity {
}
