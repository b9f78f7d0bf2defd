/*
 * Tests burying a secret: writing it on ConfideActivity, scrambling a picture on
 * JigsawStoreActivity or picking a cell on StoreSecretActivity, then checking the JSON record in
 * the shared server's secret service. Each test starts from a cleared service and a freshly
 * signed-in user, so buried() can take the first stored secret. Screens are built from hand-made
 * intents through open, which asserts the target class. Pictures come from the built-in default or
 * from a pick-and-crop round trip in which the test answers both requests and writes the cropped
 * JPEG itself.
 */
package com.telnonor.client.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;

import com.telnonor.client.R;
import com.telnonor.client.activity.ConfideActivity;
import com.telnonor.client.activity.ExplanationActivity;
import com.telnonor.client.activity.JigsawStoreActivity;
import com.telnonor.client.activity.StoreSecretActivity;
import com.telnonor.client.adapter.StoreSecret;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.UserDto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Write a secret, bury it as a jigsaw or in a grid cell. */
@RunWith(RobolectricTestRunner.class)
public class BuryTest extends AppTestCase {

	/**
	 * Set before each test; used to check the secret's userid and the user's bucketnumber.
	 */
	private UserDto mMe;

	@Before
	public void signedIn() throws Exception {
		// Cleared before each test, so get(0) in buried returns this test's secret.
		server.secretService().clear();
		mMe = signIn(newAccount("bury"), "女");
	}

	/**
	 * Asserts the intent's target before building, so an intent for the wrong screen fails here.
	 */
	private static <T extends Activity> T open(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen that buries a text secret for one reader. */
	private static Intent toStore(Class<? extends Activity> screen, String content) {
		// Number 1 and type 1 give a text secret for one reader. The multi choice on
		// ConfideActivity gives number 2 instead, as the first test shows.
		StoreSecret text = new StoreSecret();
		text.setContent(content);
		text.setNumber(1);
		text.setType(1);
		// The StoreSecret goes in the extra storesecret, the same key that ConfideActivity's
		// started intent carries.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("storesecret", text);
	}

	private static void touch(View view, int action) {
		// A single event with zero times at (10, 10); recording is driven by one DOWN and then one
		// UP.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	private static void swap(Activity screen, int a, int b) {
		// Position views are found by the resource name jigsaw_descryt_position_N. Tapping two of
		// them in turn swaps their tiles, as the decrypkey values asserted below show.
		screen.findViewById(screen.getResources().getIdentifier("jigsaw_descryt_position_" + a, "id", screen.getPackageName())).performClick();
		screen.findViewById(screen.getResources().getIdentifier("jigsaw_descryt_position_" + b, "id", screen.getPackageName())).performClick();
	}

	private static void waitForTiles(final Activity screen) {
		// A BitmapDrawable background on tile 8 is taken as the sign that the tiles are drawn.
		final View last = screen.findViewById(R.id.jigsaw_descryt_position_8);
		waitUntil("the tiles", () -> last.getBackground() instanceof BitmapDrawable);
	}

	private JSONObject buried() {
		// Storing happens asynchronously, so the list is polled until it is non-empty.
		waitUntil("the secret stored", () -> !server.secretService().secrets().isEmpty());
		return server.secretService().secrets().get(0);
	}

	@Test
	public void writeATextForManyThenSeeTheTips() {
		ConfideActivity confide = Robolectric.buildActivity(ConfideActivity.class).setup().get();
		// The action bar's custom view leads to ExplanationActivity.
		confide.getSupportActionBar().getCustomView().performClick();
		assertEquals(ExplanationActivity.class.getName(), shadowOf(confide).getNextStartedActivity().getComponent().getClassName());

		View done = confide.findViewById(R.id.confide_text_done_btn);
		// Done is disabled with no text and no choice, and enabled once both are set.
		assertFalse(done.isEnabled());
		((EditText) confide.findViewById(R.id.confide_content_text_et)).setText("我有一个秘密");
		confide.findViewById(R.id.confide_multi_rb).performClick();
		assertTrue(done.isEnabled());
		done.performClick();
		StoreSecret secret = (StoreSecret) shadowOf(confide).getNextStartedActivity().getSerializableExtra("storesecret");
		assertEquals("我有一个秘密", secret.getContent());
		assertEquals(2, secret.getNumber());
		assertEquals(1, secret.getType());
	}

	@Test
	public void buryATextJigsawOfTheBuiltInPictureOnlyWhileScrambled() throws Exception {
		JigsawStoreActivity store = open(toStore(JigsawStoreActivity.class, "拼图里的秘密"), JigsawStoreActivity.class);
		View save = store.findViewById(R.id.store_btn);
		waitForTiles(store);
		// Freshly cut tiles are in order, so Save stays off until the picture is scrambled.
		assertFalse(save.isEnabled());
		swap(store, 0, 1);
		assertTrue(save.isEnabled());
		swap(store, 1, 0);
		// Swapping back restores the order, so the solved check runs after every swap, not once.
		assertFalse("solved again", save.isEnabled());
		// Starting from 012345678, the first two swaps cancel out, and swapping 4 and 8 gives
		// 012385674, the decrypkey asserted below.
		swap(store, 4, 8);
		save.performClick();

		JSONObject secret = buried();
		assertEquals(mMe.getId(), secret.getString("userid"));
		assertEquals("拼图里的秘密", secret.getString("content"));
		assertEquals("system://store_jigsaw_bg_defualt", secret.getString("photopath"));
		assertEquals("1", secret.getString("decryptype"));
		assertEquals("012385674", secret.getString("decrypkey"));
		assertEquals(4, server.user(mMe.getId()).getInt("bucketnumber"));
		waitUntil("the success animation", () -> store.findViewById(R.id.store_secret_success_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void recordAVoiceAndBuryItOnAnOwnPicture() throws Exception {
		// Every media source reports a duration of 2500 ms, so the recording has a length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		ConfideActivity confide = Robolectric.buildActivity(ConfideActivity.class).setup().get();
		confide.findViewById(R.id.confide_turn_audio_iv).performClick();
		View record = confide.findViewById(R.id.confide_start_record_btn);
		// Pressing and releasing the record button makes one recording and shows the audio Done
		// button.
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		View done = confide.findViewById(R.id.confide_audio_done_btn);
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		Intent toStore = shadowOf(confide).getNextStartedActivity();
		StoreSecret voice = (StoreSecret) toStore.getSerializableExtra("storesecret");
		assertEquals(2, voice.getType());
		// what the host's recorder would have written
		try (FileOutputStream out = new FileOutputStream(voice.getAudio())) {
			out.write(new byte[] {1, 2, 3, 4});
		}

		JigsawStoreActivity store = open(toStore, JigsawStoreActivity.class);
		View save = store.findViewById(R.id.store_btn);
		waitForTiles(store);
		// This swap scrambles the built-in picture; taking a new picture below discards it.
		swap(store, 2, 3);
		assertTrue(save.isEnabled());
		store.findViewById(R.id.store_photo_rl).performClick();
		// Item 1 of the photo dialog starts an ACTION_PICK for a result, which the test answers
		// with a content Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(store).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(store).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request names its output file in EXTRA_OUTPUT, and the test writes a 51 × 68
		// JPEG there as the crop result.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(51, 68, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
		shadowOf(store).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The new picture is cut in order, so the earlier swap is gone and Save is off again.
		assertFalse("a new picture starts solved", save.isEnabled());
		waitForTiles(store);
		// Starting from 012345678, swapping 0 and 8 gives 812345670, the decrypkey asserted below.
		swap(store, 0, 8);
		save.performClick();

		JSONObject secret = buried();
		List<JSONObject> uploads = server.uploads();
		// The audio upload is second to last and the image upload is last, so the voice is sent
		// before the picture.
		assertEquals("user-secret-audios", uploads.get(uploads.size() - 2).getString("bucketName"));
		assertEquals("user-secret-imgs", uploads.get(uploads.size() - 1).getString("bucketName"));
		assertEquals("2", secret.getString("type"));
		// For this type-2 secret, content holds the uploaded audio URL rather than text.
		assertEquals(uploads.get(uploads.size() - 2).getString("url"), secret.getString("content"));
		assertEquals(uploads.get(uploads.size() - 1).getString("url"), secret.getString("photopath"));
		assertEquals("812345670", secret.getString("decrypkey"));
	}

	@Test
	public void buryInAGridCellOfAChosenBackground() throws Exception {
		JigsawStoreActivity jigsaw = open(toStore(JigsawStoreActivity.class, "格子里的秘密"), JigsawStoreActivity.class);
		jigsaw.getSupportActionBar().getCustomView().findViewById(R.id.switch_store_way_btn).performClick();
		StoreSecretActivity grid = open(shadowOf(jigsaw).getNextStartedActivity(), StoreSecretActivity.class);
		View save = grid.findViewById(R.id.store_btn);

		// no cell chosen: Save is off, and the screen's own guard behind it says why
		assertFalse(save.isEnabled());
		save.performClick();
		// performClick calls the listener whether or not the view is enabled, which is how the
		// guard is reached here.
		assertEquals("请选中埋藏秘密的位置", ShadowToast.getTextOfLatestToast());
		assertTrue(server.secretService().secrets().isEmpty());

		Gallery gallery = (Gallery) grid.findViewById(R.id.store_gallery);
		gallery.setSelection(1);
		// Idling lets the Gallery's selection settle, so getSelectedView returns the newly
		// selected page.
		ShadowLooper.idleMainLooper();
		gallery.getSelectedView().findViewById(R.id.select_store_position_1).performClick();
		assertTrue(save.isEnabled());
		gallery.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertFalse("another background clears the cell", save.isEnabled());
		// Cell 5 on gallery position 2 is stored below as decrypkey 5 with photopath
		// store_bg_defualt3.
		gallery.getSelectedView().findViewById(R.id.select_store_position_5).performClick();
		assertTrue(save.isEnabled());
		((EditText) grid.findViewById(R.id.store_tips_et)).setText("中间");
		save.performClick();

		JSONObject secret = buried();
		assertEquals("格子里的秘密", secret.getString("content"));
		assertEquals("system://store_bg_defualt3", secret.getString("photopath"));
		// The grid way stores decryptype 0 with the cell number as key, where the jigsaw stores 1
		// with the tile order.
		assertEquals("0", secret.getString("decryptype"));
		assertEquals("5", secret.getString("decrypkey"));
		assertEquals("中间", secret.getString("tip"));
		assertEquals("1", secret.getString("number"));
	}

	/** The system may rebuild either screen while the crop app is in front: the crop still becomes its picture. */
	@Test
	public void aPhotoCroppedWhileTheScreenWasRebuiltIsTaken() throws Exception {
		ActivityController<StoreSecretActivity> grid = Robolectric.buildActivity(StoreSecretActivity.class, toStore(StoreSecretActivity.class, "重建")).setup();
		// Counted before the crop, so the wait can look for exactly one added background.
		final int backgrounds = ((Gallery) grid.get().findViewById(R.id.store_gallery)).getAdapter().getCount();
		// The Gallery comes from the activity that cropWhileRebuilt returns, not from grid.get().
		final Gallery gallery = (Gallery) cropWhileRebuilt(grid).findViewById(R.id.store_gallery);
		waitUntil("the crop as a background", () -> gallery.getAdapter().getCount() == backgrounds + 1);

		ActivityController<JigsawStoreActivity> jigsaw = Robolectric.buildActivity(JigsawStoreActivity.class, toStore(JigsawStoreActivity.class, "重建")).setup();
		// The jigsaw is waited on once before the crop and again in the form cropWhileRebuilt
		// returns, where the cropped picture must be cut into tiles.
		waitForTiles(jigsaw.get());
		waitForTiles(cropWhileRebuilt(jigsaw));
	}

	/**
	 * Runs pick and crop on the screen as built and writes the cropped JPEG. It then passes the
	 * crop's request code and an empty intent to rebuiltThenAnswered and returns the Activity that
	 * call gives back.
	 */
	private static Activity cropWhileRebuilt(ActivityController<? extends Activity> screen) throws Exception {
		screen.get().findViewById(R.id.store_photo_rl).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
		shadowOf(screen.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The crop request exists only after the pick result was received, so the two requests are
		// answered in this order.
		IntentForResult crop = shadowOf(screen.get()).getNextStartedActivityForResult();
		ImageIO.write(new BufferedImage(51, 68, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		return rebuiltThenAnswered(screen, crop.requestCode, new Intent());
	}
}
