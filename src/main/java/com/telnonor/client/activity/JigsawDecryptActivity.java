/*
 * Runs a 3×3 picture puzzle that a user must solve to open a secret passed in the intent. The
 * secret's nine-digit key sets which piece of the background image starts in each cell. The image
 * comes either from a bundled drawable or from a cached or newly downloaded file. It is split into
 * nine pieces, and the user solves the puzzle by tapping two cells to swap them. A clock starts on
 * the first usable tap. Once the pieces read 0 to 8 in cell order, the result is reported to the
 * server, and the server's reply decides between the success screen and the failure screen.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.bitmap.BitmapUtil;
import com.telnonor.client.bitmap.ImagePiece;
import com.telnonor.client.bitmap.ImageSplitter;
import com.telnonor.client.bitmap.RecyclingBitmapDrawable;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.DecryptSecretResultDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.interfaces.dtos.SecretDtoV2;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.ProgressUpdateListener;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.JigsawItemImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JigsawDecryptActivity extends BaseGuideToLoginActivity {
	private static final String TAG = "DecryptActivity";
	private SecretDtoV2 secret;
	private TextView mTimerTV;
	private View mSelectStoreLayout;
	
	private List<ImagePiece> mJigsawBitmaps;
	private List<JigsawItemImageView> mJigsawViews;
	/**
	 * This holds nine digits. The digit at position i names the image piece first shown in cell i;
	 * for example "120345678" puts piece 1 in the top-left cell.
	 */
	private String rightSequence;
	
	/**
	 * Once this is set, the clock stops posting itself again.
	 */
	private Boolean isSuccess = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jigsaw_decrypt_secret);
		secret = getIntent().getParcelableExtra("secret");
		rightSequence = secret.getDecrypkey();
		// A key that is empty, has non-digits or is not exactly nine characters long closes the
		// screen before any views are set up, because every later step indexes nine cells by these
		// digits.
		if(TextUtils.isEmpty(rightSequence) || !TextUtils.isDigitsOnly(rightSequence) || rightSequence.length() != 9){
			this.finish();
			return;
		}
	    init();
	}

	private void init() {
		mSelectStoreLayout = findViewById(R.id.select_descryt_layout);
		mTimerTV = (TextView)findViewById(R.id.decypt_timer_tv);
		
		mJigsawViews = new ArrayList<JigsawItemImageView>(9);
		// Cell views are looked up by their resource names jigsaw_descryt_position_0 to _8, so the
		// order of mJigsawViews is the cell order that the key and getJigsawSequence rely on.
		for (int i = 0; i <= 8; i++) {
			int resID = getResources().getIdentifier("jigsaw_descryt_position_" + i, "id", getPackageName());
			JigsawItemImageView view = (JigsawItemImageView) findViewById(resID);
			view.setOnClickListener(mJigsawViewOnClickListener);
			mJigsawViews.add(view);
		}
		loadBackroundImage();
	}
	
	/**
	 * Joins the piece indexes in cell order. The puzzle is solved when this gives "012345678".
	 */
	private String getJigsawSequence(){
		StringBuilder sb = Util.getThreadSafeStringBuilder();
		for(ImagePiece p : mJigsawBitmaps){
			sb.append(p.index);
		}
		return sb.toString();
	}

	private void loadBackroundImage() {
		final String packageName = this.getPackageName();
		final String backround = secret.getPhotopath();
		float density = getResources().getDisplayMetrics().density;
		// The image is decoded at half of 510×680 dp. At density 2.0 this gives 510×680 px; at 3.0
		// it gives 765×1020 px.
		final int reqWidth = (int) ((510 * density) / 2);
		final int reqHeight = (int) ((680  * density) / 2);
		try {
			if (backround.startsWith("system")) {
				TaskExecutor.executeTask(new Runnable() {
					@Override
					public void run() {
						String backroundName = backround.replaceFirst(
								"system://", "");
						L.d(backroundName);
						int id = getResources().getIdentifier(backroundName, "drawable", packageName);
						Bitmap src = BitmapFactory.decodeResource(getResources(), id);
						updateJigsawViewsBgWithBitmap(src,true);
					}
				});
			} else {
				downloadImg(backround,reqWidth,reqHeight);
			}
		} catch (Exception e) {
			L.e(String.format("加载秘密解密图片失败:%s", e.toString()));
			TaskExecutor.executeTask(new Runnable() {
				@Override
				public void run() {
					Bitmap src = BitmapUtil.decodeSampledBitmapFromResource(getResources(),
							R.drawable.store_jigsaw_bg_defualt,reqWidth, reqHeight);
					if(src != null){
						updateJigsawViewsBgWithBitmap(src, true);
					}
				}
			});
		}
	}
	
	private void downloadImg(String backround,final int reqWidth,final int reqHeight){
		// The cache file name comes from the path's hashCode, so the same photo path reuses the
		// file downloaded on an earlier visit.
		final File backroundFile = new File(SBDApplication.getInstance().getMyFilesDir("take_photo")
				.getAbsolutePath() + String.format("/secret_backround_%d",backround.hashCode()));
		if(backroundFile.exists()){
			TaskExecutor.executeTask(new Runnable() {
				@Override
				public void run() {
					Bitmap src = BitmapUtil.decodeSampledBitmapFromFileName(backroundFile.getPath(),reqWidth, reqHeight);
					if(src != null){
						updateJigsawViewsBgWithBitmap(src, false);
					}			
				}
			});
		}else{
			FileDownloadHelper.downloadFileByTaskExecutor(backround,
					backroundFile, 1, new ProgressUpdateListener() {
						@Override
						public void onError(Exception e) {
							// A failed download leaves the cells without pieces. The next tap sees
							// this flag and retries the download instead of moving pieces.
							downloadImgSuccess = false;
						}
						@Override
						public void onComplete() {
							downloadImgSuccess = true;
							// The decode runs on the UI thread here. updateJigsawViewsBgWithBitmap
							// then posts the background update to the UI thread again.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Bitmap src = BitmapUtil.decodeSampledBitmapFromFileName(backroundFile
											.getPath(),reqWidth, reqHeight);
									if(src != null){
										updateJigsawViewsBgWithBitmap(src,false);
									}
								}
							});
						}
					});
		}
	}

	/**
	 * This starts as true so that a cached file or resource path never triggers a retry.
	 */
	private Boolean downloadImgSuccess  = true;
	private View.OnClickListener mJigsawViewOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// While the last download has failed, any tap starts a new download with the same
			// sizes as loadBackroundImage and does nothing else.
			if(!downloadImgSuccess){
				String backround = secret.getPhotopath();
				float density = getResources().getDisplayMetrics().density;
				final int reqWidth = (int) ((510 * density) / 2);
				final int reqHeight = (int) ((680  * density) / 2);
				downloadImg(backround,reqWidth,reqHeight);
				return;
			}
			
			// Taps are ignored until all nine pieces are in place.
			if(mJigsawBitmaps == null || mJigsawBitmaps.size() != 9){
				return;
			}
			// The clock starts on the first tap that can move a piece, not when the screen opens.
			if(!startTimer){
				mHandler.post(mClockTick);
				startTimer = true;
				mStartTime = getTimeNow();
			}
			JigsawItemImageView checkView = null;
			// At most one cell is checked at a time. Tapping the checked cell again unchecks it;
			// tapping any other cell swaps it with the checked one. With no cell checked, the
			// tapped cell becomes checked.
			for(JigsawItemImageView jv : mJigsawViews){
				if(jv.isChecked()){
					if(jv == v){
						jv.setChecked(false);
						return;
					}else{
						checkView = jv;
						break;
					}
				}
			}
			if(checkView == null){
				checkView = ((JigsawItemImageView) v);
				checkView.setChecked(true);
				return;
			}
			JigsawItemImageView clickView = (JigsawItemImageView) v;
			Drawable d1 = checkView.getBackground();
			Drawable d2 = clickView.getBackground();
			
			// Backgrounds and ImagePiece tags are swapped together, so each view's tag always
			// matches the piece it shows.
			checkView.setChecked(false);
			clickView.setBackgroundDrawable(d1);
			checkView .setBackgroundDrawable(d2);
			
			ImagePiece p2 = (ImagePiece)clickView.getTag();
			ImagePiece p1 = (ImagePiece)checkView.getTag();
			
			clickView.setTag(p1);
			checkView.setTag(p2);
			
			// The swap is repeated in mJigsawBitmaps by looking up where the two pieces sit, which
			// keeps the list in cell order for getJigsawSequence.
			int index1 = mJigsawBitmaps.indexOf(p1);
			int index2 = mJigsawBitmaps.indexOf(p2);
			Collections.swap(mJigsawBitmaps, index1, index2);
			
			// Solving plays the success sound and skips the click sound.
			if("012345678".equals(getJigsawSequence())){
				updateDecryptResult(true);
				playJigsawSuccess();
				return;
			}
			playJigsawClick();
		}
	};

	private MediaPlayer mMediaPlayer;
	private Handler mHandler = new Handler();
	private long mStartTime;
	private boolean startTimer = false;
	/**
	 * Shows the elapsed time every 20 ms until isSuccess is set. Then it removes itself and stops
	 * posting.
	 */
	private final Runnable mClockTick = new Runnable() {
		@Override
		public void run() {
			if (!isSuccess) {
				long now = getTimeNow();
				updateTime(now - mStartTime);
				mHandler.postDelayed(mClockTick, 20);
			} else {
				mHandler.removeCallbacks(mClockTick);
			}
		}
	};
	
	private void updateDecryptResult(boolean hitRightPos){
		isSuccess = true;
		// The time is rounded down to whole seconds with a minimum of 1. For example, 800 ms gives
		// 0 seconds, which is shown as 1.
		int second = (int) ((getTimeNow() - mStartTime) / 1000);
		if(second == 0){
			second = 1;
		}
		mTimerTV.setText(String.valueOf(second));
		// All cells are disabled so no more swaps can happen while the result is being reported.
		for(JigsawItemImageView view : mJigsawViews){
			view.setEnabled(false);
		}
		DecryptSecretResultDto dto = new DecryptSecretResultDto();
		dto.setId(secret.getId());
		dto.setIssuccess(hitRightPos?"1":"0");
		SbdClient.decryptSecretResult(this, SBDApplication.getInstance().getCurrentUser().getId(), dto, new HttpResponseHandler<ResultDto>(){

			@Override
			public void onSuccess(ResultDto result) {
				// A solved puzzle counts as success only when the server answers with code "00";
				// any other code, or a network failure, shows a busy message and goes to the
				// failure screen.
				if(hitRightPos){
					if(result.getCode().equals("00")){
						decryptSuccess();
					}else{
						failHandler(true);
					}
				}else{
					failHandler(false);
				}
			}

			@Override
			public void onFailure(int code, String error) {
				failHandler(true);
			}
			
		});
	}
	
	private void failHandler(boolean error){
		if(error){
			Toast.makeText(this, "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
		}
		// The failure screen opens after one second, which leaves time for the toast to be seen.
		TaskExecutor.scheduleTaskOnUiThread(1000, new Runnable(){
			@Override
			public void run() {
				Intent viewIntent = new Intent(JigsawDecryptActivity.this, DecryptFailActivity.class);
				startActivity(viewIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				finishNoAnim();
			}
		});
	}
	
	private void decryptSuccess(){
		Intent viewIntent = new Intent(JigsawDecryptActivity.this, DecryptSuccessActivity.class);
		SecretDto s = new SecretDto();
	    s.setId(secret.getId());
	    s.setContent(secret.getContent());
		s.setPhotopath(secret.getPhotopath());
		s.setType(secret.getType());
		s.setUserid(secret.getUserid());
		viewIntent.putExtra("secret", s);
		// The time spent is read back from the timer text that updateDecryptResult set. It falls
		// back to 0 if the text cannot be parsed.
		int time = 0;
		try{
			time = Integer.parseInt(mTimerTV.getText().toString());
		}catch(Exception e){
			L.w(e);
		}
		viewIntent.putExtra("time_spend",time);	
		startActivity(viewIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		finishNoAnim();
	}
	
	private void updateJigsawViewsBgWithBitmap(Bitmap src,boolean defualtBitmap){
		// The image is split into nine pieces, and the source bitmap is recycled right after. The
		// pieces are then put in the order given by the key, and each view is tagged with its
		// piece.
		mJigsawBitmaps = ImageSplitter.split(src, 3, 3);
		src.recycle();
		List<ImagePiece> list = new ArrayList<ImagePiece>(9);
		for(int i = 0;i <= 8;i++){
			// Subtracting 48, the code of '0', turns a digit character into its number; for
			// example '5' (53) becomes 5.
			int pieceIndex = rightSequence.charAt(i) - 48;
			ImagePiece piece = mJigsawBitmaps.get(pieceIndex);
			piece.index = pieceIndex;
			mJigsawViews.get(i).setTag(piece);
			list.add(piece);
		}
		mJigsawBitmaps = list;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateJigsawViewsBg();
			}
		});
	}
	
	private void updateJigsawViewsBg(){
		if(mJigsawBitmaps != null && mJigsawViews.size() == mJigsawBitmaps.size()){
			int i = 0;
			for(JigsawItemImageView v : mJigsawViews){
				Bitmap bp = mJigsawBitmaps.get(i).bitmap;
				if(bp != null && !bp.isRecycled()){
					v.setBackgroundDrawable(new RecyclingBitmapDrawable(getResources(), bp));
				}
				i++;
			}
		}
	}

	public static long getTimeNow() {
		return SystemClock.elapsedRealtime();
	}
	
	private void updateTime(long time) {
		// A negative difference is shown as its absolute value.
		if (time < 0)
			time = -time;
		long seconds = time / 1000;
		// The display stops at 999 seconds, so it is never wider than three digits.
		mTimerTV.setText(seconds <= 999 ? String.valueOf(seconds) : "999");
	}
	
	private void playJigsawClick(){
		try {
			// One player is created on first use and reused for every click sound after that.
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(this, R.raw.jigsaw_click);				
			}
			mMediaPlayer.start();
		} catch (Exception e) {
			L.e(e);
		}
	}
	
	private void playJigsawSuccess() {
		try {
			// The click player is released before the success sound gets its own player, so only
			// one player is held at a time.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			L.e(e);
		}
		try {
			mMediaPlayer = MediaPlayer.create(this, R.raw.jigsaw_success);
			mMediaPlayer.start();
		} catch (Exception e) {
			L.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		// 离开未完成的拼图时停止计时
		mHandler.removeCallbacks(mClockTick);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// The player is released after super.finish(), whichever screen this activity hands off
		// to.
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			L.e(e);
		}
	}
}
