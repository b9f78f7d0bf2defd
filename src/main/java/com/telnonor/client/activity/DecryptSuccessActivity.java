/*
 * Shows a secret that has just been decrypted and lets the viewer react to it. The secret arrives
 * as an Intent parcelable and is shown either as scrollable text or as an audio clip that is
 * downloaded, then played and stopped from one icon. The owner's profile is fetched by user id,
 * and the owner's head photo is cached in a local file. The viewer can rate the secret through a
 * server call, open a chat with the owner or view the owner's profile. If a "time_spend" extra is
 * present, a result dialog gives a speed level and a share action. Download results and profile
 * results set `audioFile` and `user`, and the click handlers read them to decide whether an action
 * can proceed yet.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.RealSecretDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.pojo.ShareModel;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.tools.ContactHelper;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.HttpClient;
import com.telnonor.client.tools.ProgressUpdateListener;
import com.telnonor.client.widget.UMShareDialog;

import java.io.File;

public class DecryptSuccessActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

	private Button mIM;
	private Button mJusticeTrue;
	private Button mJusticeFalse;
	private View mJusticeLayout;

	private TextView mOwnerName;
	private TextView mOwnerSign;
	// 答案语音
	private View mAnserAudioLayoutView;
	private ImageView mAnwserAudioIV;
	/**
	 * True when the secret's type is "2"; it picks the audio layout over the text view.
	 */
	private boolean mIsAudiMsg = false;

	private TextView mAnwserTV;
	private TextView mAudioLeng;
	private ImageView mOwnerHeader;

	/**
	 * Local path of the downloaded clip; it stays null until the download succeeds, and the play
	 * click treats empty as still downloading.
	 */
	private String audioFile;
	// the library holds a download's handler only weakly until its answer is handled
	private FileAsyncHttpResponseHandler mAudioDownload;
	private AudioRecorderHelper audioHelper;
	/**
	 * Set once from the Intent in onCreate; every other method assumes it is non-null.
	 */
	private SecretDto secret;
	/**
	 * The secret owner's profile; it stays null until getOwnerUser succeeds, and the chat and
	 * profile clicks check it first.
	 */
	private UserDto user;
	private AlertDialog mTimeSpendDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.telnonor.client.R.layout.decrypt_secret_success);
		secret = getIntent().getParcelableExtra("secret");
		// With no secret, init is skipped and audioHelper stays null, which is why onDestroy
		// checks it before release.
		if (secret == null) {
			Toast.makeText(this, "解密出错", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			audioHelper = new AudioRecorderHelper();
			init();
		}
	}

	private void init() {
		mOwnerHeader = (ImageView) findViewById(R.id.decypt_success_owner_header);
		mAnwserAudioIV = (ImageView) findViewById(R.id.decypt_success_anwser_audio_iv);
		mAnserAudioLayoutView = findViewById(R.id.decypt_success_anwser_audio_rl);
		mOwnerName = (TextView) findViewById(R.id.decypt_success_owner_name);
		mOwnerSign = (TextView) findViewById(R.id.decypt_success_owner_sign);
		mAnwserTV = (TextView) findViewById(R.id.decypt_success_anwser_text);
		mJusticeLayout = findViewById(R.id.decypt_success_justice_ll);
		mJusticeFalse = (Button) mJusticeLayout.findViewById(R.id.decypt_success_justice_false);
		mJusticeTrue = (Button) mJusticeLayout.findViewById(R.id.decypt_success_justice_true);
		mIM = (Button) findViewById(R.id.decypt_success_im);
		mAudioLeng = (TextView) findViewById(R.id.decypt_success_anwser_audio_length_tv);

		mIsAudiMsg = "2".equals(secret.getType());
		// 显示秘语
		if (mIsAudiMsg) {
			mAnserAudioLayoutView.setVisibility(View.VISIBLE);
			mAnwserTV.setVisibility(View.GONE);
			downloadAudio(secret.getContent());
		} else {
			mAnserAudioLayoutView.setVisibility(View.GONE);
			mAnwserTV.setVisibility(View.VISIBLE);
			mAnwserTV.setMovementMethod(ScrollingMovementMethod.getInstance());
			mAnwserTV.setText(secret.getContent());
		}
		getOwnerUser();
		// The same thresholds appear in share(), and the two must stay in step. For example, 25
		// seconds fails the 10 test and passes the 30 test, giving level_ic_3 here and the
		// matching second level name there.
		if (getIntent().hasExtra("time_spend")) {
			int timeSpend = getIntent().getIntExtra("time_spend", 0);
			final View dialogContentView = getLayoutInflater().inflate(R.layout.jigsaw_decrypt_secret_done_dialog, null);
			TextView timeSpendTV = (TextView) dialogContentView.findViewById(R.id.jigsaw_decrypt_time_spend);
			timeSpendTV.setText(timeSpend + " 秒");
			ImageView levelIV = (ImageView) dialogContentView.findViewById(R.id.jigsaw_decrypt_level_name);
			if (timeSpend <= 10) {
				levelIV.setImageResource(R.drawable.level_ic_4);
			} else if (timeSpend <= 30) {
				levelIV.setImageResource(R.drawable.level_ic_3);
			} else if (timeSpend <= 60) {
				levelIV.setImageResource(R.drawable.level_ic_2);
			} else {
				levelIV.setImageResource(R.drawable.level_ic_1);
			}

			View shareView = dialogContentView.findViewById(R.id.jigsaw_decrypt_dialog_share_content);
			shareView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cache is enabled and then destroyed so that getDrawingCache builds a
					// fresh bitmap of the dialog as it looks now.
					dialogContentView.setDrawingCacheEnabled(true);
					dialogContentView.destroyDrawingCache();
					final Bitmap pic = dialogContentView.getDrawingCache();
					DecryptSuccessActivity.this.share(pic);
				}
			});
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setInverseBackgroundForced(true);
			// Kept in a field so onDestroy can dismiss it and the window is not left attached to a
			// finished activity.
			AlertDialog dialog = mTimeSpendDialog = build.create();
			dialog.show();
			// The content view is set after show() so it replaces the content the dialog sets up
			// when it is first shown.
			dialog.getWindow().setContentView(dialogContentView);
		}
	}

	private void share(Bitmap pic) {

		// Only reached from the result dialog, which exists only when the extra is present, so the
		// default of 0 is not used in practice.
		int timeSpend = getIntent().getIntExtra("time_spend", 0);
		String levelName;
		if (timeSpend <= 10) {
			levelName = "解密大师";
		} else if (timeSpend <= 30) {
			levelName = "解密奇才";
		} else if (timeSpend <= 60) {
			levelName = "解密能手";
		} else {
			levelName = "解密菜鸟";
		}
		ShareModel model = new ShareModel();
		String title = "说不得";
		String content = "我在\"说不得\"中获得 " + levelName + " 称号，只用了 " + timeSpend + "秒即完成拼图解密";
		String shareUrl = "http://www.app.example/Home/Share?s=" + timeSpend + "&os=1";
		model.setUrl(shareUrl);
		model.setText(content);
		model.setTitle(title);
		model.setShareName("分享App");

		new UMShareDialog(this, model, null).show();
	}

	/**
	 * Guards against overlapping profile requests, for example when the chat button is pressed
	 * again while a fetch is pending; both callbacks clear it.
	 */
	private boolean mIsGettingOwnerUser = false;

	private void getOwnerUser() {
		if (mIsGettingOwnerUser) {
			return;
		}
		mIsGettingOwnerUser = true;
		SbdClient.getUser(secret.getUserid(), new HttpResponseHandler<UserDto>() {
			@Override
			public void onSuccess(UserDto result) {
				user = result;
				// Cleared before any early return below, so an owner with no head photo can still
				// be fetched again later.
				mIsGettingOwnerUser = false;
				mOwnerName.setText(result.getNickname());
				mOwnerSign.setText(result.getSign());
				if (TextUtils.isEmpty(result.getHeadphoto())) {
					return;
				}
				final File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
				// The cache name comes from the photo URL's hashCode, so a changed URL gives a new
				// file and a download, while the same URL reuses the file.
				final File headFile = new File(dir + "/head_" + result.getHeadphoto().hashCode());
				if (headFile.exists()) {
					TaskExecutor.executeTask(new Runnable() {
						@Override
						public void run() {
							// Decoded on a worker thread; only setImageBitmap is posted back,
							// because views must be touched on the UI thread.
							final Bitmap bm = BitmapFactory.decodeFile(headFile.getPath());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mOwnerHeader.setImageBitmap(bm);
								}
							});
						}
					});
				} else {
					// On a cache miss the photo is downloaded straight into headFile, so the next
					// visit takes the exists() branch.
					FileDownloadHelper.downloadFileByTaskExecutor(result.getHeadphoto(), headFile, 1,
							new ProgressUpdateListener() {

						@Override
						public void onComplete() {
							final Bitmap bm = BitmapFactory.decodeFile(headFile.getPath());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mOwnerHeader.setImageBitmap(bm);
								}
							});
						}
					});
				}
			}

			@Override
			public void onFailure(int code, String error) {
				loadUserFail();
				mIsGettingOwnerUser = false;
			}
		});
	}

	private void downloadAudio(final String url) {
		// Each call, including a retry, replaces mAudioDownload with a new handler.
		HttpClient.get(url, null, mAudioDownload = new FileAsyncHttpResponseHandler(this) {

			@Override
			public void onSuccess(int httpStatus, File file) {
				audioFile = file.getPath();
				// The duration is read from the saved file and not from any server field, so the
				// length label appears only after a successful download.
				int duration = audioHelper.getAudioDurationSecond(audioFile);
				mAudioLeng.setText(ChatContent.toShowAudioLengthText(duration));
			}

			@Override
			public void onFailure(int httpStatus, Throwable e, File file) {
				new AlertDialog.Builder(DecryptSuccessActivity.this).setTitle("下载失败")
				.setMessage("下载秘密语音文件失败,是否重新下载?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A retry starts a new download with the same URL, and the user can repeat
						// it as many times as it fails.
						downloadAudio(url);
					}
				}).setNegativeButton("否", null).show();
			}
		});
	}

	private void loadUserFail() {
		Toast.makeText(this, "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
		// The one-second delay lets the toast be seen before the screen is replaced by
		// DigSecretActivity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent viewIntent = new Intent(DecryptSuccessActivity.this, DigSecretActivity.class);
				DecryptSuccessActivity.this.startActivity(viewIntent);
				DecryptSuccessActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				finishNoAnim();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by identity against the fields bound in init.
		if (v == mJusticeFalse || v == mJusticeTrue) {
			justice(v == mJusticeTrue);
			// A negative rating leaves at once for the next secret, with the request still in
			// flight, so its result toast may appear over the next screen. A positive rating stays
			// here and waits for the server to reveal the chat button.
			if (v == mJusticeFalse) {
				// 进入下一个解密
				finish();
				Intent viewIntent = new Intent(this, DigSecretActivity.class);
				startActivity(viewIntent);
			}
		} else if (v == mIM) {
			if (user != null) {
				L.d("start IMDetailActivity " + user.getId());
				// The user is added to the contact map in the background, and the chat screen
				// opens without waiting for it.
				TaskExecutor.executeTask(new Runnable() {
					@Override
					public void run() {
						ContactHelper.addToUserMap(user);
					}
				});
				Intent viewIntent = new Intent(this, IMDetailActivity.class);
				viewIntent.putExtra("chat_uid", user.getId());
				startActivity(viewIntent);
				finishNoAnim();
			} else {
				Toast.makeText(this, "系统繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
				// Retries the profile fetch; the guard flag drops the call if one is already
				// running.
				getOwnerUser();
			}
		} else if (v == mAnwserAudioIV) {
			if (TextUtils.isEmpty(audioFile)) {
				toast("秘密正在下载中,请稍候...", null);
			} else if (audioHelper.isPlaying()) {
				audioHelper.stopPlaying();
				mAnwserAudioIV.setImageResource(R.drawable.audio_msg_ic);
			} else {
				audioHelper.startPlaying(audioFile, null, new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mAnwserAudioIV.setImageResource(R.drawable.audio_msg_play_ic);
					}
				}, new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mAnwserAudioIV.setImageResource(R.drawable.audio_msg_ic);
					}
				}, new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						toast("系统错误,秘密无法播放.", new Runnable() {
							@Override
							public void run() {
								mAnwserAudioIV.setImageResource(R.drawable.audio_msg_ic);
							}
						});
						// Returning false means MediaPlayer also calls the completion listener,
						// which resets the icon as well.
						return false;
					}
				});
			}
		} else if (v == mOwnerHeader) {
			if (user != null) {
				Intent intent = new Intent(this, ShowUserInfoActivity.class);
				intent.putExtra("UserDto", user);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		}
	}

	/**
	 * Sends "1" for a positive rating and "0" for a negative one. Only a result code of "00"
	 * counts as success, and any other code or a transport failure shows the same busy message.
	 */
	private void justice(final boolean value) {
		RealSecretDto dto = new RealSecretDto();
		dto.setId(secret.getId());
		dto.setIsreal(value ? "1" : "0");
		SbdClient.realSecret(this, SBDApplication.getInstance().getCurrentUser().getId(), dto,
				new HttpResponseHandler<ResultDto>() {

			@Override
			public void onSuccess(ResultDto result) {
				if (result.getCode().equals("00")) {
					toast("该秘密已被您标记为" + (value ? "有料" : "无聊"), new Runnable() {
						@Override
						public void run() {
							mIM.setVisibility(View.VISIBLE);
							mJusticeLayout.setVisibility(View.GONE);
						}
					});
				} else {
					toast("系统繁忙,请稍后再试", null);
				}
			}

			@Override
			public void onFailure(int code, String error) {
				toast("系统繁忙,请稍后再试", null);
			}
		});
	}

	/**
	 * runOnUiThread runs the callback at once when called from the UI thread and posts it
	 * otherwise, so callbacks can safely touch views.
	 */
	private void toast(String tips, Runnable callback) {
		Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
		if (callback != null) {
			runOnUiThread(callback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the audio helper so no player keeps running after the screen is gone.
		if (audioHelper != null) {
			audioHelper.release();
		}
		if (mTimeSpendDialog != null) {
			mTimeSpendDialog.dismiss();
		}
	}
}
