/*
 * Lets the signed-in user view and edit their profile: head photo, nickname, sign, sex, age group,
 * and city with province. onCreate takes the user object from the application and derives a cached
 * head-photo file, then init fills the views and radio groups from it. A new photo goes through a
 * chooser dialog, then the camera or gallery, then a crop step whose output lands in
 * mTempHeadPhoto and sets changeHeadPhoto. The save button uploads that photo first when the flag
 * is set, then saveInfo sends the update and, on success, writes the values back into the same
 * user object. A first-login mode shows the edit fields until a save succeeds.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.telnonor.client.tools.Area;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.ProgressUpdateListener;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.SpinningDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProfileActivity extends BaseFragmentActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, TextWatcher, View.OnFocusChangeListener {
	private static final String TAG = "ProfileActivity";

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a gallery pick,
	 * a camera shot and a finished crop apart.
	 */
	private static final int REQUEST_CODE_PICK_PIC = 100;
	private static final int REQUEST_CODE_TAKE_PHOTO = 101;
	private static final int REQUEST_CODE_CUT_PHOTO = 102;

	/**
	 * Dialog id passed to showDialog from the head-photo label and matched in onCreateDialog.
	 */
	private static final int SHOW_DIALOG_PICK_TYPE = 1;

	/**
	 * Cache of the server head photo, named after the hash of its URL; it is null when the user
	 * has no photo URL.
	 */
	private File mHeadPhoto;
	/**
	 * Working image for the current photo step: first the camera's output, then the crop's output
	 * that is later uploaded. Each step makes a new file in take_photo/tmpstore, named by the
	 * current milliseconds.
	 */
	private File mTempHeadPhoto;
	/**
	 * URL sent as the head photo in saveInfo; when the photo has changed, it is replaced by the
	 * URL the upload returns.
	 */
	private String mHeadPhotoUrl;
	private ImageView mHeadIV;

	private TextView mSignTV;
	private TextView mNicknameTV;
	private EditText mSignET;
	private EditText mNicknameET;
	private View mBtnMyPublish;
	private View mBtnSetting;

	/**
	 * Current choices from the radio groups and city dialogs; saveInfo sends them and, on success,
	 * copies them into userdto.
	 */
	private String mSelectedAge;
	private String mSelectedCity;
	private String mSelectedProvince;
	private String mSelectedSexual;
	/**
	 * Nickname and sign as last read by saveInfo; afterTextChanged compares new text against them.
	 */
	private String mNicknameS;
	private String mSignS;

	private RadioGroup mAgeRG;
	private RadioGroup mCityRG;
	private RadioGroup mSexualRG;
	
	private UserDto userdto;

	private Button mCompleteBtn;
	/**
	 * False only in first-login mode; a successful save sets it back to true.
	 */
	private boolean isMyCenter = true;
	/**
	 * Set once a crop finishes. onClick uses it to decide whether the upload runs before saveInfo,
	 * and a successful save clears it.
	 */
	private boolean changeHeadPhoto = false;

	/**
	 * Created on first use by showSpinningPopupWindow and reused for every later save.
	 */
	private SpinningDialog mSpinningDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 相机或裁剪返回前页面可能已重建，取回其输出文件
		if (savedInstanceState != null) {
			mTempHeadPhoto = (File) savedInstanceState.getSerializable("mTempHeadPhoto");
		}
		setContentView(R.layout.activity_profile);

		// Stops setup when the activity is already finishing, so nothing below reads the user or
		// binds views.
		if (isFinishing()) {
			return;
		}

		SBDApplication app = SBDApplication.getInstance();
		// saveInfo writes the saved values into this same object on success, so it holds what was
		// last saved.
		userdto = app.getCurrentUser();
		File dir = app.getMyFilesDir("take_photo");
		// The cache name comes from the URL's hashCode, so a changed URL means a different file; a
		// hash of 12345 gives head_12345.jpg. With no URL the call throws, the catch leaves
		// mHeadPhoto null, and init skips the image because the URL is empty.
		try {
			mHeadPhoto = new File(
					dir + "/head_"+ userdto.getHeadphoto().hashCode() +".jpg");
		}catch(Exception e) {
		}
		// Creates the tmpstore folder where the camera, gallery and crop steps put their temporary
		// files.
		File tmp = new File(dir + "/tmpstore/");
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		// init must run first, because it assigns mCompleteBtn and the edit and text views used
		// just below.
		init();
		// On first login the edit fields replace the plain labels, and the button is enabled with
		// registration text so the user can finish the profile right away.
		if (app.mFirstLogin) {
			isMyCenter = false;
			mCompleteBtn.setEnabled(true);
			mCompleteBtn.setText("完成注册");
			mNicknameET.setVisibility(View.VISIBLE);
			mSignET.setVisibility(View.VISIBLE);
			mSignTV.setVisibility(View.GONE);
			mNicknameTV.setVisibility(View.GONE);
		} else {
			isMyCenter = true;
			mCompleteBtn.setText("保存信息");
		}
		// The settings and my-publish buttons stay hidden in first-login mode; saveInfo's success
		// handler shows them again.
		if (!isMyCenter) {
			mBtnSetting.setVisibility(View.GONE);
			mBtnMyPublish.setVisibility(View.GONE);
		}
		// Cleared here so a later opening of this screen starts in the normal mode.
		app.mFirstLogin = false;
	}

	/**
	 * Copies the user's profile into the selection fields, using a default wherever a value is
	 * null, empty or the text "null". The age suffix is stripped so values match the button tests
	 * below; for example, "90后" becomes "90".
	 */
	private void init() {

		mSelectedProvince = userdto.getProvince();
		mSelectedCity = userdto.getCity();
		mSelectedSexual = userdto.getSex();
		mSelectedAge = userdto.getAge();

		if (null == mSelectedProvince || mSelectedProvince.equals("") || mSelectedProvince.equals("null"))
			mSelectedProvince = "北京";
		if (null == mSelectedCity || mSelectedCity.equals("") || mSelectedCity.equals("null"))
			mSelectedCity = "北京";
		if (null == mSelectedSexual || mSelectedSexual.equals("") || mSelectedSexual.equals("null"))
			mSelectedSexual = "男";
		if (null == mSelectedAge || mSelectedAge.equals("") || mSelectedAge.equals("null"))
			mSelectedAge = "00";
		mSelectedAge = mSelectedAge.replace("后", "");
		mHeadIV = (ImageView) findViewById(R.id.my_head_pic_iv);
		mHeadPhotoUrl = userdto.getHeadphoto();
		
		// A cached file is shown at once. Otherwise the photo is downloaded to that path in the
		// background and shown on the UI thread once the download completes.
		if (!TextUtils.isEmpty(mHeadPhotoUrl)) {
			if (mHeadPhoto.exists()) {
				setImageBitmap(mHeadPhoto);
			} else {
                FileDownloadHelper.downloadFileByTaskExecutor(mHeadPhotoUrl, mHeadPhoto,1, new ProgressUpdateListener() {
					
					@Override
					public void onComplete() {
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
		mNicknameET = (EditText) findViewById(R.id.my_nickname_et);
		mNicknameTV = (TextView) findViewById(R.id.my_nickname_tv);
		// Both edit fields share afterTextChanged, which enables the save button.
		mNicknameET.addTextChangedListener(this);
		mNicknameTV.setOnClickListener(this);
		String nickname = userdto.getNickname();
		// The literal text "null" is treated as no value, as with the defaults above.
		if (!TextUtils.isEmpty(nickname) && !nickname.equals("null")) {
			mNicknameET.setText(nickname);
			mNicknameTV.setText(nickname);
		}
		mSignET = (EditText) findViewById(R.id.my_sign_et);
		mSignTV = (TextView) findViewById(R.id.my_sign_tv);
		mSignET.addTextChangedListener(this);
		mSignTV.setOnFocusChangeListener(this);
		mSignET.setOnClickListener(this);
		String sign = userdto.getSign();
		if (!TextUtils.isEmpty(sign) && !sign.equals("null")) {
			mSignET.setText(sign);
			mSignTV.setText(sign);
		}

		mBtnMyPublish = findViewById(R.id.my_histroy_btn);
		mBtnSetting = findViewById(R.id.btn_setting);

		// sexual
		mSexualRG = (RadioGroup) findViewById(R.id.my_sexual_rg);
		// Listeners are set before check so the label colours update. onCheckedChanged leaves the
		// save button alone here because mCompleteBtn stays null until the end of init.
		mSexualRG.setOnCheckedChangeListener(this);
		// Only the two known values tick a button; any other value leaves the group unticked.
		if (mSelectedSexual.equals("男")) {
			mSexualRG.check(R.id.my_sexual_male_rb);
		} else if (mSelectedSexual.equals("女")) {
			mSexualRG.check(R.id.my_sexual_female_rb);
		}
		// age
		mAgeRG = (RadioGroup) findViewById(R.id.my_age_rg);
		mAgeRG.setOnCheckedChangeListener(this);
		// An age outside these four leaves the group unticked.
		if (mSelectedAge.equals("00")) {
			mAgeRG.check(R.id.my_age_00_rb);
		} else if (mSelectedAge.equals("90")) {
			mAgeRG.check(R.id.my_age_90_rb);
		} else if (mSelectedAge.equals("80")) {
			mAgeRG.check(R.id.my_age_80_rb);
		} else if (mSelectedAge.equals("70")) {
			mAgeRG.check(R.id.my_age_70_rb);
		}

		// city
		mCityRG = (RadioGroup) findViewById(R.id.my_city_rg);
		mCityRG.setOnCheckedChangeListener(this);
		// A city other than the four presets ticks and then unticks the other button, and shows
		// the city's name in the more label. The label is set last because onCheckedChanged, fired
		// by check, resets it to its default text.
		if (mSelectedCity.equals("北京")) {
			mCityRG.check(R.id.my_city_bj_rb);
		} else if (mSelectedCity.equals("广州")) {
			mCityRG.check(R.id.my_city_gz_rb);
		} else if (mSelectedCity.equals("上海")) {
			mCityRG.check(R.id.my_city_sh_rb);
		} else if (mSelectedCity.equals("深圳")) {
			mCityRG.check(R.id.my_city_sz_rb);
		} else {
			mCityRG.check(R.id.my_city_other_rb);
			((RadioButton) findViewById(mCityRG.getCheckedRadioButtonId()))
					.setChecked(false);
			((TextView) findViewById(R.id.my_more_tv)).setText(mSelectedCity);
		}

		// Assigned last so the radio checks above cannot enable it.
		mCompleteBtn = (Button) findViewById(R.id.my_complete_btn);
	}

	/**
	 * decodeFile returns null for a missing or undecodable file, which clears the image view.
	 */
	private void setImageBitmap(File file) {
        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
        mHeadIV.setImageBitmap(bm);
    }
	
	/**
	 * Routes taps by view id. The head image opens a viewer on the newest cropped photo if one
	 * exists, else on the cached one. The save button uploads first only when changeHeadPhoto is
	 * set.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.my_head_pic_iv:
			if (mTempHeadPhoto != null && mTempHeadPhoto.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(mTempHeadPhoto);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}else if(mHeadPhoto != null && mHeadPhoto.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(mHeadPhoto);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}
			break;
		case R.id.my_head_tv:
			showDialog(SHOW_DIALOG_PICK_TYPE);
		    break;
		case R.id.my_complete_btn:
			// Moves focus onto the button, away from the edit fields, before their text is read.
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			// Stays disabled for the length of the request. Each failure path enables it again,
			// and a successful save leaves it disabled until the next change.
			mCompleteBtn.setEnabled(false);
			if (changeHeadPhoto) {
				saveHeadPhotoAndInfo();
			} else {
				saveInfo();
			}
			break;
		case R.id.my_histroy_btn:
			Intent intent = new Intent(this, MyRevelationActivity.class);
			startActivity(intent);
			break;
		case R.id.my_city_more_ll:
			showCityDialog();
			break;
		case R.id.abc_feedback_ll:
			Intent viewIntent = new Intent(this, FeedbackActivity.class);
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			break;
		case R.id.my_share_rl:
			PersonalInfoActivity.shareApp(this);
			break;
		case R.id.btn_setting:
			Intent settingsIntent = new Intent(this, UserSettingsActivity.class);
			startActivity(settingsIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			break;
		case R.id.my_sign_rl:
			mSignET.setVisibility(View.VISIBLE);
			mSignTV.setVisibility(View.GONE);
			break;
		case R.id.my_nickname_rl:
			mNicknameET.setVisibility(View.VISIBLE);
			mNicknameTV.setVisibility(View.GONE);
			break;

		default:
			break;
		}

	}

	/**
	 * Builds the photo-source chooser for SHOW_DIALOG_PICK_TYPE; any other id returns null. Item 0
	 * opens the camera with a new file as its output, and item 1 opens the gallery; both results
	 * return to onActivityResult.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder pickTypeDialog;
		if (SHOW_DIALOG_PICK_TYPE == id) {
			pickTypeDialog = new AlertDialog.Builder(this);
			pickTypeDialog.setItems(new String[] { "拍照", "手机图片" },
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								mTempHeadPhoto = new File(SBDApplication
										.getInstance().getMyFilesDir(
												"take_photo/tmpstore/"),
										System.currentTimeMillis() + ".jpg");
								L.d("@@@@@ mTempHeadPhoto " + mTempHeadPhoto);
								// Removes any leftover file with the same name and creates an
								// empty one before the camera is told to write there.
								if (mTempHeadPhoto.exists()) {
									mTempHeadPhoto.delete();
								}
								try {
									mTempHeadPhoto.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
								Intent cameraintent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(mTempHeadPhoto));
								startActivityForResult(cameraintent,
										REQUEST_CODE_TAKE_PHOTO);
							} else if (which == 1) {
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

	/**
	 * Keeps the temp file's path so a result that arrives after the activity is recreated still
	 * finds the camera or crop output; onCreate reads it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mTempHeadPhoto", mTempHeadPhoto);
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled camera, gallery or crop changes nothing. Picks and
	 * shots go on to a 200 by 200 crop into a new temp file, and the crop result is shown and
	 * marks the photo as changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			if (requestCode == REQUEST_CODE_PICK_PIC) {
				// The picked image's URI from the result is the crop source, and a new temp file
				// is the crop destination.
				mTempHeadPhoto = new File(SBDApplication.getInstance()
						.getMyFilesDir("take_photo/tmpstore/"),
						System.currentTimeMillis() + ".jpg");
				L.d("@@@@@ PICK_PIC mTempHeadPhoto " + mTempHeadPhoto);
				if (mTempHeadPhoto.exists()) {
					mTempHeadPhoto.delete();
				}
				try {
					mTempHeadPhoto.createNewFile();
				} catch (IOException e) {
					L.w(e);
				}
				startPhotoZoom(data.getData(), 200,
						Uri.fromFile(mTempHeadPhoto));
			} else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
				// The camera wrote into the current temp file, so its URI is taken before the
				// field is replaced by the crop destination.
				Uri fromUri = Uri.fromFile(mTempHeadPhoto);
				mTempHeadPhoto = new File(SBDApplication.getInstance()
						.getMyFilesDir("take_photo/tmpstore/"),
						System.currentTimeMillis() + ".jpg");
				L.d("@@@@@ TAKE_PHOTO mTempHeadPhoto " + mTempHeadPhoto);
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
				// The crop writes to the file instead of returning data, so the image is read back
				// from mTempHeadPhoto.
				Bitmap photo = BitmapFactory.decodeFile(mTempHeadPhoto
						.getAbsolutePath());
				mHeadIV.setImageBitmap(photo);
				// The flag is set in a task run by TaskExecutor, and the button is enabled back on
				// the UI thread.
				TaskExecutor.executeTask(new Runnable() {
					public void run() {
						changeHeadPhoto = true;
						runOnUiThread(new Runnable() {
							public void run() {
								mCompleteBtn.setEnabled(true);
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shared by both edit fields. The test passes unless the text equals both the saved nickname
	 * and the saved sign; before the first save both are null, so any edit enables the button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if ((mCompleteBtn != null)
				&& (!s.toString().equals(mNicknameS) || !s.toString().equals(
						mSignS))) {
			mCompleteBtn.setEnabled(true);
		}
	}

	/**
	 * Asks a crop activity for a square image of size by size pixels; for example, 200 gives a 200
	 * by 200 JPEG. With return-data false the result is written to saveTo, and control comes back
	 * as REQUEST_CODE_CUT_PHOTO.
	 */
	private void startPhotoZoom(Uri uri, int size, Uri saveTo) {
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", size);
        intent.putExtra("aspectY", size);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveTo);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
	}

	/**
	 * Uploads the cropped temp file as a JPEG named after the user id, so id 42 gives
	 * user_head_42.jpg, then chains to saveInfo on success. The input stream is closed in both
	 * callbacks.
	 */
	private void saveHeadPhotoAndInfo() {
		showSpinningPopupWindow();
		String bucketName = "user-profile-imgs";
		String fileName = "user_head_"+ userdto.getId() +".jpg";
		String contentType = "image/jpeg";
		FileInputStream instream;
		try {
			instream = new FileInputStream(mTempHeadPhoto);
			SbdClient.upload(this, userdto.getId(), bucketName, fileName, instream, contentType,
					new HttpResponseHandler<UploadFileResponseDto>() {

						@Override
						public void onSuccess(UploadFileResponseDto result) {
							// The profile update carries the URL the upload returned. The new crop
							// is then copied to the cache file named after that URL so it shows on
							// later visits.
							mHeadPhotoUrl = result.getUrl();
							saveInfo();
							Util.closeCloseable(instream);
							try {
								mHeadPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo")
										+ "/head_" + mHeadPhotoUrl.hashCode() + ".jpg");
								// Removes any old file at that path and creates an empty one for
								// the copy. An error here is only logged, since saveInfo has
								// already sent the update.
								mHeadPhoto.delete();
								mHeadPhoto.createNewFile();
								Util.copyFile(
										mTempHeadPhoto.getAbsolutePath(),
										mHeadPhoto.getAbsolutePath());
							} catch (Exception e) {
								L.e(e);
							}

						}

						@Override
						public void onFailure(int code, String error) {
							// Hides the spinner and enables the button again so the user can
							// retry.
							dismissSpinningPopupWindow();
							L.e(TAG + "调用百度上传图片接口出错：code:" + code + ";error:"
									+ error);
							Toast.makeText(ProfileActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT)
									.show();
							mCompleteBtn.setEnabled(true);
							Util.closeCloseable(instream);

						}
					});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current selections and text as an UpdateUserDto; an empty nickname is rejected
	 * locally without a request. On success the values go into userdto and the screen returns to
	 * display mode. On failure the entered values stay for another try.
	 */
	private void saveInfo() {
		mNicknameS = mNicknameET.getText().toString();
		if (TextUtils.isEmpty(mNicknameS)) {
			Toast.makeText(this, "昵称不能为空！", Toast.LENGTH_SHORT).show();
			dismissSpinningPopupWindow();
			mCompleteBtn.setEnabled(true);
		} else {
			mSignS = mSignET.getText().toString();
			UpdateUserDto updateUserDto = new UpdateUserDto();
			updateUserDto.setAge(mSelectedAge);
			updateUserDto.setHeadphoto(mHeadPhotoUrl);
			updateUserDto.setCity(mSelectedCity);
			updateUserDto.setProvince(mSelectedProvince);
			updateUserDto.setSign(mSignS);
			updateUserDto.setNickname(mNicknameS);
			updateUserDto.setSex(mSelectedSexual);
			// The same dialog is reused, so a call coming from saveHeadPhotoAndInfo shows the
			// spinner that is already up.
			showSpinningPopupWindow();
			SbdClient.updateUser(this, userdto.getId(), updateUserDto, new HttpResponseHandler<ResultDto>() {

				@Override
				public void onSuccess(ResultDto result) {
					userdto.setAge(mSelectedAge);
					userdto.setHeadphoto(mHeadPhotoUrl);
					userdto.setCity(mSelectedCity);
					userdto.setProvince(mSelectedProvince);
					userdto.setSex(mSelectedSexual);
					userdto.setSign(mSignS);
					userdto.setNickname(mNicknameS);
					Toast.makeText(ProfileActivity.this, "保存成功！", Toast.LENGTH_SHORT)
							.show();
					mNicknameET.setVisibility(View.GONE);
					mSignET.setVisibility(View.GONE);
					mSignTV.setVisibility(View.VISIBLE);
					mNicknameTV.setVisibility(View.VISIBLE);
					// An empty sign shows placeholder text instead of a blank label.
					if (TextUtils.isEmpty(mSignET.getText())) {
						mSignTV.setText("写下此刻的心情");
					} else {
						mSignTV.setText(mSignET.getText());
					}
					mNicknameTV.setText(mNicknameET.getText());
					mCompleteBtn.setText("保存信息");
					mBtnSetting.setVisibility(View.VISIBLE);
					mBtnMyPublish.setVisibility(View.VISIBLE);
					isMyCenter = true;
					// Clearing the flag means a later save without a new crop skips the upload.
					changeHeadPhoto = false;
					mCompleteBtn.setEnabled(false);
					dismissSpinningPopupWindow();
				}

				@Override
				public void onFailure(int code, String error) {
					dismissSpinningPopupWindow();
					L.e(TAG + "调用平台获取用户信息接口出错：code:" + code + ";error:"
							+ error);
					Toast.makeText(ProfileActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
					mCompleteBtn.setEnabled(true);
				}
			});
		}
	}

	private void setNullEditMode() {
	}

	/**
	 * Two-step chooser: a province list from Area.GetProvince, then, for most provinces, a city
	 * list from Area.GetArea. The picks go into mSelectedProvince and mSelectedCity and into the
	 * more label.
	 */
	private void showCityDialog() {
		final String[] provinces = Area.GetProvince();
		AlertDialog.Builder listDia = new AlertDialog.Builder(this);
		listDia.setTitle("选择省份");
		listDia.setItems(provinces, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog1, final int whichProvince) {

				mSelectedProvince = provinces[whichProvince];

				// These four province names have no city list, so the city is set to the province
				// name. Unticking a preset city reports it to onCheckedChanged, which sets that
				// preset's city and province, so both are set after it.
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

					final String[] citys = Area.GetArea(mSelectedProvince);
					AlertDialog.Builder listDia = new AlertDialog.Builder(
							ProfileActivity.this);
					listDia.setTitle("选择城市");
					listDia.setItems(citys,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Ticking the other button first fires onCheckedChanged, which
									// resets the label and enables save but leaves city and
									// province alone. The label and selections are therefore set
									// after it.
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

	/**
	 * Shared by the three radio groups, which are told apart by comparing group with the fields.
	 * The ticked option's label turns black and the rest turn gray. Presets set the age, the sex,
	 * or the city and province; for example, the gz button sets city 广州 with province 广东.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int grayColor = getResources().getColor(R.color.text_color_gray);
		int blackColor = getResources().getColor(R.color.text_color_black);

		if (mSexualRG == group) {
			((TextView) group.findViewById(R.id.my_sexual_male_tv))
					.setTextColor(checkedId == R.id.my_sexual_male_rb ? blackColor
							: grayColor);
			((TextView) group.findViewById(R.id.my_sexual_female_tv))
					.setTextColor(checkedId == R.id.my_sexual_female_rb ? blackColor
							: grayColor);

			if (checkedId == R.id.my_sexual_male_rb) {
				mSelectedSexual = "男";
			} else if (checkedId == R.id.my_sexual_female_rb) {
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

			if (checkedId == R.id.my_age_00_rb) {
				mSelectedAge = "00";
			} else if (checkedId == R.id.my_age_90_rb) {
				mSelectedAge = "90";
			} else if (checkedId == R.id.my_age_80_rb) {
				mSelectedAge = "80";
			} else if (checkedId == R.id.my_age_70_rb) {
				mSelectedAge = "70";
			}
		}
		if (mCityRG == group) {
			RadioButton button = ((RadioButton) group.findViewById(checkedId));
			int preCheckId = mCityRG.getCheckedRadioButtonId();

			boolean isBj = ((RadioButton) group.findViewById(R.id.my_city_bj_rb))
					.isChecked();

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

			// The other button matches no branch, so city and province keep what the city dialog
			// set.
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
		// Any group change enables the save button; during init it is still null and is skipped.
		if (mCompleteBtn != null) {
			mCompleteBtn.setEnabled(true);
		}
	}

	/**
	 * Creates the dialog with its saving message on first use, then shows it.
	 */
	private void showSpinningPopupWindow() {
		if (mSpinningDialog == null) {
			mSpinningDialog = new SpinningDialog(this);
			mSpinningDialog.setMessage("正在保存...");
		}

		mSpinningDialog.showDialog();
	}

	/**
	 * Does nothing if no spinner was ever created, as when an empty nickname is rejected on a
	 * first save.
	 */
	private void dismissSpinningPopupWindow() {
		if (mSpinningDialog != null) {
			mSpinningDialog.dismissDialog();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.my_nickname_et:
				break;
			case R.id.my_sign_et:
				break;
			default:
				break;
			}
		}
	}

	
}
