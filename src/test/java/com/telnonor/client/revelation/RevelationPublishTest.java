/*
 * Covers the publish screen and the "my revelations" list. Photos come either from the camera,
 * where the test writes the file the capture intent names, or from the album screens, which read
 * the phone's pictures through the Pictures provider registered under the media authority. After
 * posting, the test checks the server's stored post and uploads, and going back hands the result
 * to the list so the new post shows on top. Screens are also rebuilt through their controllers
 * while a camera or album answer is pending.
 */
package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.ChooseAlbumActivity;
import com.telnonor.client.activity.ChooseImageActivity;
import com.telnonor.client.activity.MyRevelationActivity;
import com.telnonor.client.activity.ProfileActivity;
import com.telnonor.client.activity.PublishRevelationActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Publishing with photos from the camera or the albums, leaving a draft, my revelations. */
@RunWith(RobolectricTestRunner.class)
public class RevelationPublishTest extends RevelationTestCase {

	/** The phone's pictures: eight in the album "相机". */
	public static class Pictures extends ContentProvider {
		/**
		 * Ignores the uri, selection and order, and returns eight rows with the columns the caller
		 * asked for. Each row holds a path and the album name, so the projection must name exactly
		 * two columns, path first, or addRow throws.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 1; i <= 8; i++) {
				cursor.addRow(new Object[] { "/sdcard/DCIM/p" + i + ".jpg", "相机" });
			}
			return cursor;
		}

		/**
		 * Only query is used; the other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void type(Activity publish, String text) {
		((EditText) publish.findViewById(R.id.et_revelation_content)).setText(text);
	}

	/** The "add photo" button's choice: 0 camera, 1 albums. */
	private static void addPhoto(Activity publish, int choice) {
		// The add-photo button opens a list dialog, and the given item picks the source.
		publish.findViewById(R.id.btn_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	private static int photos(Activity publish) {
		// The photo count is read from the grid's adapter.
		return ((GridView) publish.findViewById(R.id.gv_photo)).getAdapter().getCount();
	}

	/** An afternoon post with a camera photo: the photo is uploaded first, then the post tops my circle. */
	@Test
	public void aPostWithACameraPhotoUploadsItFirstAndTopsMyCircle() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Milliseconds since the epoch divided by an hour, taken mod 24, give the current hour in
		// UTC.
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// Counts the hours to add to reach 15 o'clock: at 07 UTC the offset is 8, and at 20 UTC it
		// is 19.
		int offset = (15 - utcHour + 24) % 24;
		// Offsets above 12 are written as negative zones: 19 becomes GMT-5, so 20 UTC reads as 15
		// local.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
		try {
			signInWithCircle(1);
			RevelationActivity tab = openTab();
			menu(tab, 0);
			PublishRevelationActivity publish = follow(tab, PublishRevelationActivity.class);
			// The post button stays disabled until some text is typed.
			assertFalse(publish.findViewById(R.id.btn_post).isEnabled());
			type(publish, "下午三点的新鲜事");
			assertTrue(publish.findViewById(R.id.btn_post).isEnabled());

			addPhoto(publish, 0);
			Intent camera = shadowOf(publish).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The capture intent names the file the camera should write, and the test writes a
			// real JPEG there as the camera would.
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
				android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
						.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			}
			// RESULT_OK comes with no data, since the photo sits at the output uri.
			shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
			assertEquals(1, photos(publish));

			long before = System.currentTimeMillis();
			publish.findViewById(R.id.btn_post).performClick();
			await("the post", publish::isFinishing);
			assertEquals("发布成功", toast());
			List<JSONObject> uploads = server.uploads();
			JSONObject stored = revelations().revelations().get(revelations().revelations().size() - 1);
			assertEquals("下午三点的新鲜事", stored.getString("content"));
			// The post is stored in my circle under the server's "cirleid" field.
			assertEquals(circle, stored.getString("cirleid"));
			// The post's photo URL is the URL of the latest upload, which shows the photo was
			// uploaded before the post was sent.
			assertEquals(uploads.get(uploads.size() - 1).getString("url"), stored.getJSONArray("photos").getJSONObject(0).getString("url"));

			RevelationDto sent = (RevelationDto) shadowOf(publish).getResultIntent().getSerializableExtra("revelation");
			// The timeline has to be within two minutes (120000 ms) of the click.
			assertTrue("sent at the time it was posted", Math.abs(sent.getTimeline() - before) < 120000);
			// Going back gives the tab the result, and the new post lands on top of the list.
			back(publish, tab);
			assertEquals("下午三点的新鲜事", contents((ListView) tab.findViewById(R.id.lv_circle)).get(0));
		} finally {
			// Restores the default zone so that later tests are unaffected.
			TimeZone.setDefault(zone);
		}
	}

	/** At most six photos from the albums; a recycled cell keeps the other photos' choice. */
	@Test
	public void theAlbumsGiveAtMostSixPhotos() throws Exception {
		// Registers Pictures under the media authority, so the album screens read its eight
		// pictures.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		menu(tab, 0);
		PublishRevelationActivity publish = follow(tab, PublishRevelationActivity.class);
		addPhoto(publish, 1);
		ChooseAlbumActivity albums = follow(publish, ChooseAlbumActivity.class);
		GridView albumGrid = (GridView) albums.findViewById(R.id.gv_album);
		// All eight rows share one album name, so exactly one album is listed.
		await("the albums", () -> albumGrid.getAdapter() != null && albumGrid.getAdapter().getCount() == 1);
		albumGrid.performItemClick(null, 0, 0);
		ChooseImageActivity chooser = follow(albums, ChooseImageActivity.class);
		Button commit = (Button) chooser.getSupportActionBar().getCustomView().findViewById(R.id.btn_commmit);
		commit.performClick();
		// Committing with nothing chosen is refused with a toast.
		assertEquals("您还未选择图片!", toast());

		GridView grid = (GridView) chooser.findViewById(R.id.gv_image);
		ListAdapter cells = grid.getAdapter();
		View[] cell = new View[8];
		for (int i = 0; i < 7; i++) {
			// Cells are built straight from the adapter, without scrolling; the seventh click is
			// refused.
			cell[i] = cells.getView(i, null, grid);
			cell[i].performClick();
		}
		assertEquals("最多能提交6张图片", toast());
		// scrolling reuses the first cell for the eighth photo, which is not chosen
		cells.getView(7, cell[0], grid);
		commit.performClick();
		back(chooser, albums);
		back(albums, publish);
		assertEquals(6, photos(publish));

		addPhoto(publish, 1);
		Intent again = shadowOf(publish).getNextStartedActivity();
		// With six photos already chosen, the album request carries a photo_count of 0.
		assertEquals(0, again.getIntExtra("photo_count", -1));
		publish.findViewById(R.id.btn_camera).performClick();
		// Once full, the add-photo button itself refuses with a toast.
		assertEquals("最多只能上传6张图片", toast());
	}

	@Test
	public void leavingADraftAsksFirst() throws Exception {
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		menu(tab, 0);
		PublishRevelationActivity publish = follow(tab, PublishRevelationActivity.class);
		type(publish, "写了一半");
		// Finishing with unsaved text shows a confirmation instead of closing.
		publish.finish();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否放弃编辑", shadowOf(ask).getTitle().toString());
		assertFalse(publish.isFinishing());
		// The positive button confirms the discard, and the screen then finishes.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("the screen closed", publish::isFinishing);
	}

	@Test
	public void myRevelationsListMyOwnPostsAnonymousOnesToo() throws Exception {
		signInWithCircle(1);
		revelations().addPost(me.getId(), circle, "我的实名帖", false);
		revelations().addPost(me.getId(), circle, "我的匿名帖", true);
		MyRevelationActivity mine = openMine();
		ListView list = (ListView) mine.findViewById(R.id.lv_circle);
		// Both of my posts are listed, the anonymous one too, newest first.
		await("my posts", () -> Arrays.asList("我的匿名帖", "我的实名帖").equals(contents(list)));
	}

	@Test
	public void withNoPostsMyRevelationsPublishIntoMyDefaultCircle() throws Exception {
		signInWithCircle(1);
		RevelationCircleDto mine0 = new RevelationCircleDto();
		mine0.setId(circle);
		mine0.setName(circleName);
		SBDApplication.getInstance().setDefaultCircle(mine0); // as the explosion tab does on start
		MyRevelationActivity mine = openMine();
		ListView list = (ListView) mine.findViewById(R.id.lv_circle);
		// The footer is gone once the empty load has finished, and row 0 is then the empty view.
		await("the empty list", () -> list.getFooterViewsCount() == 0);
		row(list, 0).findViewById(R.id.btn_empty).performClick();
		PublishRevelationActivity publish = follow(mine, PublishRevelationActivity.class);
		type(publish, "第一条");
		publish.findViewById(R.id.btn_post).performClick();
		await("the post", publish::isFinishing);
		back(publish, mine);
		assertEquals(Arrays.asList("第一条"), contents(list));
		// The post is stored in the default circle set above.
		assertEquals(circle, revelations().revelations().get(revelations().revelations().size() - 1).getString("cirleid"));
	}

	@Test
	public void withNoDefaultCircleMyRevelationsAskForOne() throws Exception {
		signIn(newAccount("无圈"), "女");
		SBDApplication.getInstance().updateUser();
		MyRevelationActivity mine = openMine();
		ListView list = (ListView) mine.findViewById(R.id.lv_circle);
		await("the empty list", () -> list.getFooterViewsCount() == 0);
		row(list, 0).findViewById(R.id.btn_empty).performClick();
		// Without a default circle, the empty view's button refuses with a toast instead of
		// opening publish.
		assertEquals("先设置默认圈子吧!", toast());
	}

	/** The profile tab's history button. */
	private static MyRevelationActivity openMine() {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The profile tab's history button opens my revelations.
		profile.findViewById(R.id.my_histroy_btn).performClick();
		return follow(profile, MyRevelationActivity.class);
	}

	@Test
	public void withoutACircleTheScreenClosesAtOnce() throws Exception {
		signInWithCircle(0);
		// Without a "circle" extra, the publish screen finishes during create and explains why in
		// a toast.
		assertTrue(Robolectric.buildActivity(PublishRevelationActivity.class).create().get().isFinishing());
		assertEquals("无法获取圈子数据", toast());
	}

	/**
	 * The system may rebuild the screen while the camera is in front: the shot joins the photos chosen before,
	 * and a photo that can't be read fails the post.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aShotTakenWhileTheScreenWasRebuiltJoinsTheChosenPhotosAndAnUnreadableOneFailsThePost() throws Exception {
		signInWithCircle(0);
		RevelationCircleDto mine = new RevelationCircleDto();
		mine.setId(circle);
		mine.setName(circleName);
		ActivityController<PublishRevelationActivity> screen = Robolectric.buildActivity(PublishRevelationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishRevelationActivity.class).putExtra("circle", mine)).setup();
		addPhoto(screen.get(), 1);
		IntentForResult albums = shadowOf(screen.get()).getNextStartedActivityForResult();
		// Answers the album request with one chosen photo.
		shadowOf(screen.get()).receiveResult(albums.intent, Activity.RESULT_OK,
				new Intent().putExtra("photos", new ArrayList<>(Arrays.asList(new PhotoDto("file:///sdcard/DCIM/p1.jpg")))));
		addPhoto(screen.get(), 0);
		IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		// the camera wrote nothing
		PublishRevelationActivity publish = rebuiltThenAnswered(screen, camera.requestCode, null);
		// Two photos: the album photo kept across the rebuild, plus the shot.
		assertEquals(2, photos(publish));
		type(publish, "拍糊了");
		publish.findViewById(R.id.btn_post).performClick();
		// The shot cannot be read, so the post fails with a toast.
		await("the failure", () -> "发布失败，请稍后再试！".equals(toast()));
		// The progress dialog is dismissed after the failure.
		assertFalse("the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
		// The screen stays open after the failed post.
		assertFalse(publish.isFinishing());
	}
}
