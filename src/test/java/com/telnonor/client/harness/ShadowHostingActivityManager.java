/*
 * Stands in for LocalActivityManager. Each tab id maps to one Robolectric controller, built the
 * first time that id is started and reused when the tab is shown again. mCurrentId records the id
 * started last, and getCurrentActivity returns that tab's activity through getActivity.
 */
package com.telnonor.client.harness;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts a TabActivity's tab activities as Robolectric activities (the real LocalActivityManager
 * can't under Robolectric); the TabHost attaches each one's decor view itself.
 */
@Implements(LocalActivityManager.class)
public class ShadowHostingActivityManager {

	/**
	 * Holds one controller per tab id. The map lives on the shadow instance, so each manager keeps
	 * its own tabs.
	 */
	private final Map<String, ActivityController<? extends Activity>> mControllers = new HashMap<>();
	private String mCurrentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = mControllers.get(id);
		if (controller == null) {
			// The activity class comes from the intent's explicit component, so the intent must
			// name one.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// The activity is taken through create, start, postCreate and resume before its window
			// is returned, so its views exist when the TabHost attaches them.
			controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
			mControllers.put(id, controller);
		}
		mCurrentId = id;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(mCurrentId);
	}

	@Implementation
	protected Activity getActivity(String id) {
		// Returns null before any tab has been started, and for an id never started.
		ActivityController<? extends Activity> controller = id == null ? null : mControllers.get(id);
		return controller == null ? null : controller.get();
	}
}
