package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.RevelationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 and 2: reading my circle and other circles, the sort menu and paging. */
@RunWith(RobolectricTestRunner.class)
public class RevelationListTest extends RevelationTestCase {

	@Test
	public void myCircleShowsItsNewestPostsUnderItsName() throws Exception {
		signInWithCircle(3);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		assertEquals(circleName, text(tab.getWindow().getDecorView(), R.id.tv_circle_title));
		assertEquals("帖3", text(row(list, 0), R.id.tv_revelation_content));
	}
}
