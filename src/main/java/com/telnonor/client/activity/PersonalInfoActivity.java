/*
 * Shows and edits the signed-in user's profile (photo, nickname, signature, sex, age bracket and
 * city) and sends changes to the server. onCreate reads the current user, init fills the widgets
 * and the mSelected fields, and the radio, dialog and text-watcher callbacks keep those fields up
 * to date and can enable the complete button. A new photo comes from the camera or gallery, passes
 * through a crop activity into a temp file under take_photo/tmpstore, and is uploaded before
 * saveInfo runs; a save without a new photo calls saveInfo directly. The enabled state of the
 * complete button also marks unsaved changes, which finish checks before leaving, and leaving
 * empties the temp folder.
 */
package com.telnonor.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.UpdateUserDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ShareModel;
import com.telnonor.client.tools.Area;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.ContactHelper;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.ProgressUpdateListener;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.UMShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The activity handles its own clicks, the changes of all three radio groups and the edits of both
 * text fields, so each callback below first works out which view fired.
 */
public class PersonalInfoActivity extends BaseGuideToLoginActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, TextWatcher {

	private static final String TAG = "PersonalInfoActivity";

	/**
	 * Request codes tell onActivityResult whether a result came from the gallery, the camera or
	 * the crop step.
	 */
	private static final int REQUEST_CODE_PICK_PIC = 100;
	private static final int REQUEST_CODE_TAKE_PHOTO = 101;
	private static final int REQUEST_CODE_CUT_PHOTO = 102;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int SHOW_DIALOG_PICK_TYPE = 1;

	private View mShareLayout;
	private ImageView mHeadIV;
	private EditText mNicknameET;
	private EditText mSignET;
	private RadioGroup mAgeRG;
	private RadioGroup mSexualRG;
	private RadioGroup mCityRG;
	private Button mCompleteBtn;
	private Button mQuitBtn;

	/**
	 * Nickname and signature as last sent by saveInfo; they stay null until the first save, and
	 * afterTextChanged compares against them.
	 */
	private String mNicknameS;
	private String mSignS;
	/**
	 * Photo URL sent with each save; starts as the user's current URL and is replaced by the
	 * upload result.
	 */
	private String mHeadPhotoUrl;
	/**
	 * mHeadPhoto is the local cache of the saved photo, and mTempHeadPhoto is the camera or crop
	 * output that has not been uploaded yet.
	 */
	private File mHeadPhoto;
	private File mTempHeadPhoto;
	/**
	 * True in profile-centre mode and false right after registration, where a successful save
	 * closes the screen.
	 */
	private boolean isMyCenter = true;
	/**
	 * Set once a crop succeeds and cleared after a successful save; it decides whether saving
	 * uploads the photo first.
	 */
	private boolean changeHeadPhoto = false;
	private UserDto userdto;

	/**
	 * Values sent on save, kept in step with the radio groups and the city dialog.
	 */
	private String mSelectedProvince;
	private String mSelectedCity;
	private String mSelectedSexual;
	private String mSelectedAge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 相机或裁剪返回前页面可能已重建，取回其输出文件
		if (savedInstanceState != null) {
			mTempHeadPhoto = (File) savedInstanceState.getSerializable("mTempHeadPhoto");
		}
		setContentView(R.layout.personal_info);
		if (!isFinishing()) {
			userdto = SBDApplication.getInstance().getCurrentUser();
			File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
			// The cache name uses the hash of the photo URL, so a different URL gives a different
			// file, and the photo is downloaded again instead of showing an old one.
			mHeadPhoto = new File(dir + "/head_" + String.valueOf(userdto.getHeadphoto()).hashCode()
					+ ".jpg");

			// The camera and crop steps create their output files in this folder with
			// createNewFile, which needs the folder to exist.
			File tmp = new File(dir + "/tmpstore/");
			if(!tmp.exists()){
				tmp.mkdirs();
			}

			init();

			// An extra of regist_success enables the button at once, so the filled-in defaults can
			// be submitted unchanged. Any other value adds a feedback entry to the action bar and
			// shows the sign-out and share controls.
			if (getIntent() != null) {
				String from = getIntent().getStringExtra("come_from");
				if ("regist_success".equals(from)) {
					isMyCenter = false;
					mCompleteBtn.setEnabled(true);
					mCompleteBtn.setText("完成注册");
				} else {
					// Clicks on this inflated layout go to onClick, which opens FeedbackActivity.
					View chanceLayout = getLayoutInflater().inflate(
							R.layout.abc_feedback, null);
					ActionBar.LayoutParams alp = new ActionBar.LayoutParams(
							ActionBar.LayoutParams.WRAP_CONTENT,
							ActionBar.LayoutParams.MATCH_PARENT);
					alp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					getSupportActionBar().setCustomView(chanceLayout, alp);
					getSupportActionBar().setDisplayShowCustomEnabled(true);
					chanceLayout.setOnClickListener(this);

					isMyCenter = true;
					mCompleteBtn.setText("保存信息");
					mQuitBtn.setVisibility(View.VISIBLE);
					mShareLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void init() {
		// Missing values, which may also arrive as the text "null", are replaced by defaults so
		// that every string compared below is non-null.
		mSelectedProvince = userdto.getProvince();
		mSelectedCity = userdto.getCity();
		mSelectedSexual = userdto.getSex();
		mSelectedAge =  userdto.getAge();

		// 数据分析, 修正
		if (mSelectedProvince == null || mSelectedProvince.equals("")
				|| mSelectedProvince.equals("null"))
			mSelectedProvince = "北京";
		if (mSelectedCity == null || mSelectedCity.equals("")
				|| mSelectedCity.equals("null"))
			mSelectedCity = "北京";
		if (mSelectedSexual == null || mSelectedSexual.equals("")
				|| mSelectedSexual.equals("null"))
			mSelectedSexual = "男";
		if (mSelectedAge == null || mSelectedAge.equals("")
				|| mSelectedAge.equals("null"))
			mSelectedAge = "00";

		// Ages may carry a suffix, e.g. "80后" becomes "80", which matches the radio ids checked
		// below.
		mSelectedAge = mSelectedAge.replace("后", "");

		// 初始化头像
		mHeadIV = (ImageView) findViewById(R.id.my_head_pic_iv);

		mHeadPhotoUrl = userdto.getHeadphoto();
		if (!TextUtils.isEmpty(mHeadPhotoUrl)) {

			// A cached file is shown at once; otherwise it is downloaded into the same path and
			// shown when onComplete runs.
			if(mHeadPhoto.exists()){
				setImageBitmap(mHeadPhoto);
			}else{
				FileDownloadHelper.downloadFileByTaskExecutor(mHeadPhotoUrl, mHeadPhoto, 1, new ProgressUpdateListener() {
					@Override
					public void onComplete() {
						// The ImageView is only updated on the UI thread, which runOnUiThread
						// ensures wherever onComplete is called.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setImageBitmap(mHeadPhoto);
							}
						});
					}
				});
			}
		}

		// 初始化昵称
		mNicknameET = (EditText) findViewById(R.id.my_nickname_et);
		// The watchers and radio listeners are attached before the fields are filled, so they fire
		// during init. mCompleteBtn is still null until the end of init, so the null checks in
		// afterTextChanged and onCheckedChanged keep this initial fill from enabling the button.
		mNicknameET.addTextChangedListener(this);
		String nickname = userdto.getNickname();
		if (!TextUtils.isEmpty(nickname) && !nickname.equals("null")) {
			mNicknameET.setText(nickname);
		}

		// 初始化签名
		mSignET = (EditText) findViewById(R.id.my_sign_et);
		mSignET.addTextChangedListener(this);
		String sign = userdto.getSign();
		if (!TextUtils.isEmpty(sign) && !sign.equals("null")) {
			mSignET.setText(sign);
		}

		// 初始化性别
		mSexualRG = (RadioGroup) findViewById(R.id.my_sexual_rg);
		mSexualRG.setOnCheckedChangeListener(this);
		// With the defaults above, only an unknown non-empty sex or age leaves its group with no
		// button checked.
		if (mSelectedSexual.equals("男")) {
			mSexualRG.check(R.id.my_sexual_male_rb);
		} else if (mSelectedSexual.equals("女")) {
			mSexualRG.check(R.id.my_sexual_female_rb);
		}

		// 初始化年龄
		mAgeRG = (RadioGroup) findViewById(R.id.my_age_rg);
		mAgeRG.setOnCheckedChangeListener(this);
		if (mSelectedAge.equals("00")) {
			mAgeRG.check(R.id.my_age_00_rb);
		} else if (mSelectedAge.equals("90")) {
			mAgeRG.check(R.id.my_age_90_rb);
		} else if (mSelectedAge.equals("80")) {
			mAgeRG.check(R.id.my_age_80_rb);
		} else if (mSelectedAge.equals("70")) {
			mAgeRG.check(R.id.my_age_70_rb);
		}

		mCityRG = (RadioGroup) findViewById(R.id.my_city_rg);
		mCityRG.setOnCheckedChangeListener(this);
		if (mSelectedCity.equals("北京")) {
			mCityRG.check(R.id.my_city_bj_rb);
		} else if (mSelectedCity.equals("广州")) {
			mCityRG.check(R.id.my_city_gz_rb);
		} else if (mSelectedCity.equals("上海")) {
			mCityRG.check(R.id.my_city_sh_rb);
		} else if (mSelectedCity.equals("深圳")) {
			mCityRG.check(R.id.my_city_sz_rb);
		} else {
			// A city outside the four presets checks "other" and then unchecks it. The uncheck
			// goes back through onCheckedChanged, which resets my_more_tv to "更多", so the city
			// name has to be written after that.
			mCityRG.check(R.id.my_city_other_rb);
			((RadioButton) findViewById(mCityRG.getCheckedRadioButtonId()))
					.setChecked(false);
			((TextView) findViewById(R.id.my_more_tv)).setText(mSelectedCity);
		}

		// 初始化保存
		mCompleteBtn = (Button) findViewById(R.id.my_complete_btn);
		mQuitBtn = (Button) findViewById(R.id.my_quit_accout_btn);
		mShareLayout = findViewById(R.id.my_share_rl);
	}

	/**
	 * BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves the
	 * ImageView empty.
	 */
	private void setImageBitmap(File file){
		Bitmap bm = BitmapFactory.decodeFile(file.getPath());
		mHeadIV.setImageBitmap(bm);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.my_head_pic_iv) {
			// A cropped photo that has not been saved takes precedence over the cached one and
			// opens in an external image viewer.
			if (mTempHeadPhoto != null && mTempHeadPhoto.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(mTempHeadPhoto);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			} else if (mHeadPhoto != null && mHeadPhoto.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(mHeadPhoto);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}
		} else if (id == R.id.my_head_tv) {
			// A managed dialog; showDialog builds it through onCreateDialog the first time.
			showDialog(SHOW_DIALOG_PICK_TYPE);
		} else if (id == R.id.my_complete_btn) {
			// Disabled at once so a second tap cannot start another save; the failure handlers
			// enable it again.
			mCompleteBtn.setEnabled(false);
			if (changeHeadPhoto) {
				saveHeadPhotoAndInfo();
			} else {
				saveInfo();
			}
		} else if (id == R.id.my_city_more_ll) {
			showCityDialog();
		} else if (id == R.id.abc_feedback_ll) {
			Intent viewIntent = new Intent(this, FeedbackActivity.class);
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		} else if (id == R.id.my_quit_accout_btn) {
			// Signing out asks for confirmation first, because it also wipes local chat data.
			new AlertDialog.Builder(this)
					.setTitle("确定退出帐号(将清除私信记录)")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//清空和用户相关的数据
									SBDApplication.getInstance().setCurrentUser(null);
									// The current user and this preference are cleared
									// synchronously, before the screen changes. The slower cleanup
									// then runs on a background task.
									SBDApplication.getInstance().getPreferences().edit()
											.remove("pref_key_max_chat_msg_id").commit();

									// The background cleanup clears the contact and blacklist
									// helpers, both chat tables, all preferences and the external
									// files folder, then broadcasts a read-state change so
									// listeners refresh.
									TaskExecutor.executeTask(new Runnable() {
										@Override
										public void run() {
											ContactHelper.clean();
											BlackUidHelper.clean();
											SBDDAOFactory.getDAO(ChatContentDAO.class).deleteAll();
											SBDDAOFactory.getDAO(ChatContactDAO.class).deleteAll();
											SBDApplication.getInstance().getPreferences().edit().clear().commit();
											Util.deleteFiles(PersonalInfoActivity.this.getExternalFilesDir(null));
											SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
										}
									});
									// Navigation to registration does not wait for the background
									// cleanup to finish.
									Intent viewIntent = new Intent(
											PersonalInfoActivity.this,
											RegisterActivity.class);
									startActivity(viewIntent);
									finishNoAnim();
								}
							}).setNegativeButton("否", null).show();
		} else if (id == R.id.my_share_rl) {
			shareApp(this);
		}
	}

	/** 分享应用；资料页与个人中心的“分享给好友”共用 */
	static void shareApp(Activity activity){
		// The content passes through a non-greedy tag-stripping regex, e.g. "a<b>c</b>" becomes
		// "ac"; this fixed text has no tags, so it is sent unchanged.
		String title = "说不得";
		String content = "这款挖秘密的应用要火了，到应用市场搜索下载“说不得”，可以挖美女帅哥的秘密哦~";
		// 去掉 HTML 标签
		content = content.replaceAll("<(.|\n)*?>", "");
		String shareUrl = "http://fusion.qq.com/cgi-bin/qzapps/unified_jump?appid=APP_ID&from=mqq&actionFlag=0&params=pname%3Dcom.sbd.client%26versioncode%3D2%26actionflag%3D0%26channelid%3D";
		ShareModel model = new ShareModel();
		model.setShareName("shareApp");
		model.setTitle(title);
		model.setText(content);
		model.setUrl(shareUrl);
		UMShareDialog umShareDialog = new UMShareDialog(activity, model, null);
		umShareDialog.show();
	}

	/**
	 * 创建对话框
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// Any id other than SHOW_DIALOG_PICK_TYPE returns null.
		Dialog dialog = null;
		if (SHOW_DIALOG_PICK_TYPE == id) {
			AlertDialog.Builder pickTypeDialog = new AlertDialog.Builder(this);
			pickTypeDialog.setItems(new String[] { "拍照", "手机图片" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 opens the camera and item 1 opens the gallery.
							if (which == 0) {
								// 指定调用相机拍照后照片的存储路径
								mTempHeadPhoto = new File(SBDApplication
										.getInstance().getMyFilesDir(
												"take_photo/tmpstore/"),
										System.currentTimeMillis() + ".jpg");
								L.d("@@@@@ mTempHeadPhoto "
										+ mTempHeadPhoto);
								// The file is named by the current time in milliseconds. It is
								// removed and recreated empty before the camera is told to write
								// there.
								if (mTempHeadPhoto.exists()) {
									mTempHeadPhoto.delete();
								}
								try {
									mTempHeadPhoto.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// EXTRA_OUTPUT makes the camera write the full image to the temp
								// file, and onActivityResult later reads that file.
								Intent cameraintent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								cameraintent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(mTempHeadPhoto));
								startActivityForResult(cameraintent,
										REQUEST_CODE_TAKE_PHOTO);
							} else if (which == 1) {
								// The picked image comes back as a content URI in the result's
								// data.
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent,
										REQUEST_CODE_PICK_PIC);
							}
						}
					});
			dialog = pickTypeDialog.create();
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate, so the output path survives if the activity
		// is recreated while the camera or crop activity is in front.
		outState.putSerializable("mTempHeadPhoto", mTempHeadPhoto);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, which keeps the previous temp file and photo.
		if (resultCode == RESULT_OK) {
			// 用户从图库选取图片
			if (requestCode == REQUEST_CODE_PICK_PIC) {
				// A gallery pick gets a fresh empty temp file that receives the crop output.
				mTempHeadPhoto = new File(SBDApplication.getInstance()
						.getMyFilesDir("take_photo/tmpstore/"), System
						.currentTimeMillis() + ".jpg");
				L.d("@@@@@ PICK_PIC mTempHeadPhoto " + mTempHeadPhoto);
				if (mTempHeadPhoto.exists()) {
					mTempHeadPhoto.delete();
				}
				try {
					mTempHeadPhoto.createNewFile();
				} catch (IOException e) {
					L.w(e);
				}
				// The crop is always square at 200 pixels, and its output path is mTempHeadPhoto.
				startPhotoZoom(data.getData(), 200,
						Uri.fromFile(mTempHeadPhoto));
				// 是在相机中直接拍照，然后选取返回按钮
			} else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
				// The camera's output file becomes the crop source, and a new temp file becomes
				// the crop target. The camera file stays in tmpstore until cleanTempFile removes
				// it.
				Uri fromUri = Uri.fromFile(mTempHeadPhoto);
				mTempHeadPhoto = new File(SBDApplication.getInstance()
						.getMyFilesDir("take_photo/tmpstore/"), System
						.currentTimeMillis() + ".jpg");
				L.d("@@@@@ TAKE_PHOTO mTempHeadPhoto "
						+ mTempHeadPhoto);
				if (mTempHeadPhoto.exists()) {
					mTempHeadPhoto.delete();
				}
				try {
					mTempHeadPhoto.createNewFile();
				} catch (IOException e) {
					L.w(e);
				}
				Uri toUri = Uri.fromFile(mTempHeadPhoto);
				startPhotoZoom(fromUri, 200, toUri);
			} else if (requestCode == REQUEST_CODE_CUT_PHOTO) {
				// The crop result is read back from mTempHeadPhoto, because startPhotoZoom asks
				// for a file rather than returned data.
				Bitmap photo = BitmapFactory.decodeFile(mTempHeadPhoto.getAbsolutePath());
				mHeadIV.setImageBitmap(photo);

				// The flag is set on a background task, and the button is enabled back on the UI
				// thread.
				TaskExecutor.executeTask(new Runnable() {
					@Override
					public void run() {
						changeHeadPhoto = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCompleteBtn.setEnabled(true);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * 对图片进行裁剪
	 *
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri, int size, Uri saveTo) {
		// Sends the image at uri to the crop activity with square aspect and output of size by
		// size pixels, writing the result to saveTo.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Equal aspect values fix a 1:1 crop frame; outputX and outputY then scale the result,
		// e.g. to 200 by 200.
		intent.putExtra("aspectX", size);
		intent.putExtra("aspectY", size);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("noFaceDetection", false);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveTo);
		// With return-data false, the image is written to EXTRA_OUTPUT only and not returned in
		// the intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
	}

	/**
	 * 百度云上传图片
	 *
	 */
	private void saveHeadPhotoAndInfo() {
		// Uploads the temp photo, then saves the profile with the URL returned by the upload.
		showSpinningPopupWindow("正在保存...");
		String bucketName = "user-profile-imgs";
		// The object name depends only on the user id, so each upload for a user uses the same
		// name.
		final String fileName = "user_head_" + userdto.getId() + ".jpg";
		String contentType = "image/jpeg";

		try {
			final FileInputStream instream = new FileInputStream(
					mTempHeadPhoto);
			// The stream stays open until one of the callbacks closes it.
			SbdClient.upload(this, userdto.getId(), bucketName, fileName,
					instream, contentType,
					new HttpResponseHandler<UploadFileResponseDto>() {

						@Override
						public void onSuccess(
								UploadFileResponseDto result) {
							// The returned URL is stored before saveInfo runs, so the profile
							// update carries the new photo.
							mHeadPhotoUrl = result.getUrl();
							// saveInfo shows the spinner again and sends its own request; its
							// callbacks handle the spinner and the button from here on.
							saveInfo();
							Util.closeCloseable(instream);
							// 上传成功之后在移动到真实的文件
							mHeadPhoto.delete();
							// The cache file is recreated and filled from the temp photo, so the
							// photo still shows after cleanTempFile empties tmpstore.
							try {
								mHeadPhoto.createNewFile();
								Util.copyFile(mTempHeadPhoto.getAbsolutePath(), mHeadPhoto.getAbsolutePath());
							} catch (Exception e) {
								L.e(e);
							}
						}

						@Override
						public void onFailure(int code, String error) {
							// On upload failure no profile update is sent, and the button is
							// enabled again for a retry.
							dismissSpinningPopupWindow();

							L
									.e("PersonalInfoActivity调用百度上传图片接口出错：code:"
											+ code + ";error:" + error);
							Toast.makeText(
									PersonalInfoActivity.this,
									"保存失败，请稍后再试！",
									Toast.LENGTH_SHORT).show();
							mCompleteBtn.setEnabled(true);
							Util.closeCloseable(instream);
						}
					});

		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 平台保存修改信息
	 */
	private void saveInfo() {
		// Sends the current field values to the server and applies them to userdto only on
		// success.
		showSpinningPopupWindow("正在保存...");

		// These copies become the saved values that afterTextChanged compares against.
		mNicknameS = mNicknameET.getText().toString();
		mSignS = mSignET.getText().toString();

		UpdateUserDto updateUserDto = new UpdateUserDto();
		updateUserDto.setAge(mSelectedAge);
		updateUserDto.setHeadphoto(mHeadPhotoUrl);
		updateUserDto.setCity(mSelectedCity);
		updateUserDto.setProvince(mSelectedProvince);
		updateUserDto.setSign(mSignS);
		updateUserDto.setNickname(mNicknameS);
		updateUserDto.setSex(mSelectedSexual);

		// Both saving paths end here, and the callbacks hide the spinner.
		SbdClient.updateUser(this, userdto.getId(), updateUserDto, new HttpResponseHandler<ResultDto>(){

			@Override
			public void onSuccess(ResultDto result) {
				// userdto is the object fetched in onCreate, updated here only after the server
				// accepts the change.
				userdto.setAge(mSelectedAge);
				userdto.setHeadphoto(mHeadPhotoUrl);
				userdto.setCity(mSelectedCity);
				userdto.setProvince(mSelectedProvince);
				userdto.setSex(mSelectedSexual);
				userdto.setSign(mSignS);
				userdto.setNickname(mNicknameS);

				if (isMyCenter) {
					Toast.makeText(PersonalInfoActivity.this, "保存成功！",
							Toast.LENGTH_SHORT).show();
				} else {
					// After registration a success shows this toast and closes the screen.
					Toast.makeText(PersonalInfoActivity.this, "登陆成功！",
							Toast.LENGTH_SHORT).show();
					// The button is still disabled from onClick here, so finish takes its direct
					// path without the discard prompt.
					finish();
				}
				// Clearing the flag means the next save skips the upload unless a new photo is
				// cropped.
				changeHeadPhoto = false;
				mCompleteBtn.setEnabled(false);
				dismissSpinningPopupWindow();
			}

			@Override
			public void onFailure(int code, String error) {
				dismissSpinningPopupWindow();
				L
						.e("PersonalInfoActivity调用平台获取用户信息接口出错：code:"
								+ code + ";error:" + error);
				Toast.makeText(PersonalInfoActivity.this,
						"保存失败，请稍后再试！", Toast.LENGTH_SHORT)
						.show();
				mCompleteBtn.setEnabled(true);
			}});
	}

	/**
	 * 填选按钮点击
	 *
	 */
	private void showCityDialog() {
		// Picks a province, then a city from Area for that province. The four provinces listed
		// below take no city step.
		final String[] provinces = Area.GetProvince();
		AlertDialog.Builder listDia = new AlertDialog.Builder(
				PersonalInfoActivity.this);
		listDia.setTitle("选择省份");
		listDia.setItems(provinces, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int whichProvince) {
				// The province is assigned as soon as it is picked, before any city is chosen.
				mSelectedProvince = provinces[whichProvince];
				// These four provinces have no city list, so the current radio is unchecked and the
				// city is set equal to the province. Unchecking a preset city reports it to
				// onCheckedChanged, which sets that preset's city and province, so both are set after.
				if (mSelectedProvince.equals("北京")
						|| mSelectedProvince.equals("上海")
						|| mSelectedProvince.equals("天津")
						|| mSelectedProvince.equals("重庆")) {
					((RadioButton) findViewById(mCityRG
							.getCheckedRadioButtonId())).setChecked(false);
					mSelectedProvince = provinces[whichProvince];
					mSelectedCity = mSelectedProvince;
					((TextView) findViewById(R.id.my_more_tv))
							.setText(mSelectedCity);
				} else {
					// The second list comes from Area.GetArea for the picked province, and
					// whichProvince is captured for its callback.
					final String[] citys = Area.GetArea(mSelectedProvince);

					AlertDialog.Builder listDia = new AlertDialog.Builder(
							PersonalInfoActivity.this);
					listDia.setTitle("选择城市");
					listDia.setItems(citys,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Checking "other" runs onCheckedChanged, which resets the
									// label to "更多" and enables the button, so the city name has
									// to be set afterwards.
									mCityRG.check(R.id.my_city_other_rb);
									((TextView) findViewById(R.id.my_more_tv))
											.setText(citys[which]);
									mSelectedCity = citys[which];
									mSelectedProvince = provinces[whichProvince];
								}
							});
					listDia.create().show();
				}
			}
		});
		listDia.create().show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio has a matching label: the checked one turns black and the rest turn gray.
		int grayColor = getResources().getColor(R.color.text_color_gray);
		int blackColor = getResources().getColor(R.color.text_color_black);

		// The group id is checked before the value changes. Any other id keeps the previous value.
		if (mSexualRG == group) {
			((TextView) group.findViewById(R.id.my_sexual_male_tv))
					.setTextColor(checkedId == R.id.my_sexual_male_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_sexual_female_tv))
					.setTextColor(checkedId == R.id.my_sexual_female_rb ? blackColor
							: grayColor);
			if(checkedId == R.id.my_sexual_male_rb){
				mSelectedSexual = "男";
			}else if(checkedId == R.id.my_sexual_female_rb){
				mSelectedSexual = "女";
			}
		}

		if (mAgeRG == group) {
			((TextView) group.findViewById(R.id.my_age_00_tv))
					.setTextColor(checkedId == R.id.my_age_00_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_age_90_tv))
					.setTextColor(checkedId == R.id.my_age_90_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_age_80_tv))
					.setTextColor(checkedId == R.id.my_age_80_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_age_70_tv))
					.setTextColor(checkedId == R.id.my_age_70_rb ? blackColor
							: grayColor);

			if(checkedId == R.id.my_age_00_rb){
				mSelectedAge = "00";
			}else if(checkedId == R.id.my_age_90_rb){
				mSelectedAge = "90";
			}else if(checkedId == R.id.my_age_80_rb){
				mSelectedAge = "80";
			}else if(checkedId == R.id.my_age_70_rb){
				mSelectedAge = "70";
			}
		}

		if (mCityRG == group) {
			RadioButton button = ((RadioButton) group.findViewById(checkedId));
			int currentCheckId = this.mCityRG.getCheckedRadioButtonId();
			boolean isBjCityChecked = ((RadioButton) group
					.findViewById(R.id.my_city_bj_rb)).isChecked();
			((TextView) group.findViewById(R.id.my_city_bj_tv))
					.setTextColor(checkedId == R.id.my_city_bj_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_city_gz_tv))
					.setTextColor(checkedId == R.id.my_city_gz_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_city_sz_tv))
					.setTextColor(checkedId == R.id.my_city_sz_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_city_sh_tv))
					.setTextColor(checkedId == R.id.my_city_sh_rb ? blackColor
							: grayColor);
			// Each preset city also sets its province, e.g. 深圳 gives province 广东. The "other" id
			// sets neither, which keeps whatever the city dialog chose.
			if (checkedId == R.id.my_city_bj_rb) {
				mSelectedCity = "北京";
				mSelectedProvince = "北京";
			} else if (checkedId == R.id.my_city_gz_rb) {
				mSelectedCity = "广州";
				mSelectedProvince = "广东";
			} else if (checkedId == R.id.my_city_sh_rb) {
				mSelectedCity = "上海";
				mSelectedProvince = "上海";
			} else if (checkedId == R.id.my_city_sz_rb) {
				mSelectedCity = "深圳";
				mSelectedProvince = "广东";
			}

			((TextView) findViewById(R.id.my_more_tv)).setText("更多");
		}

		// Any radio change enables saving once init has assigned the button.
		if (mCompleteBtn != null)
			mCompleteBtn.setEnabled(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both text fields share this watcher, so the text is compared with both saved values, and
		// saving is enabled unless it equals both. For example, after saving nickname "a" and
		// signature "b", typing the nickname back to "a" still enables the button, because "a"
		// differs from "b".
		if (mCompleteBtn != null && (!(s.toString().equals(mNicknameS)) || !(s.toString().equals(mSignS)))) {
			mCompleteBtn.setEnabled(true);
		}
	}

	@Override
	public void finish() {
		// An enabled button means there are unsaved changes, so the user must confirm before
		// leaving and the changes are discarded.
		if (mCompleteBtn.isEnabled()) {
			new AlertDialog.Builder(this).setTitle("您是否放弃改动资料")
					.setNegativeButton("否", null)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After finishNoAnim, the slide-out animation is set and the temp
							// files are removed.
							finishNoAnim();
							overridePendingTransition(R.anim.hold,
									R.anim.slide_out_left);
							cleanTempFile();
						}
					}).show();
		} else {
			// The temp files are removed only after the activity has started finishing.
			super.finish();
			cleanTempFile();
		}
	}

	/**
	 * 清除退出此页面之后的temp file,
	 */
	private void cleanTempFile(){
		// Runs on a background task and deletes every file in tmpstore, including photos from the
		// camera and the crop step.
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
				File tmp = new File(dir + "/tmpstore/");
				if(tmp.exists()){
					// Only direct files are deleted, and File.delete fails on a non-empty folder.
					File[] fs = tmp.listFiles();
					for( File f: fs){
						f.delete();
					}
				}
			}
		});
	}

}
