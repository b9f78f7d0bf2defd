/*
 * Shows a read-only profile for a UserDto passed in the launching Intent under the key "UserDto",
 * and finishes at once with a toast when none is supplied. onCreate resolves a cache file for the
 * head photo and then calls init. init fills the text fields, then either decodes the cached image
 * on a background task or downloads it first, and posts the bitmap to the UI thread. Long-pressing
 * the nickname or signature opens a one-item dialog that copies that text to the clipboard.
 * Clicking the head view opens the cached image in an external viewer when the file exists.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.ProgressUpdateListener;

import java.io.File;

public class ShowUserInfoActivity extends BaseGuideToLoginActivity implements
        View.OnClickListener, View.OnLongClickListener {
    private ImageView mHeaderIV;
    private TextView mNicknameTV, mSexualTV, mCityTV, mAgeTV, mSignTV;
    /**
     * Cache location for the head photo; stays null when the user has no head photo URL, so each
     * use must check the URL or null first.
     */
    private File mHeadPhoto;
    private UserDto mUserDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);

        if (getIntent() != null) {
            mUserDto = getIntent().getParcelableExtra("UserDto");
        }

        // finish() only schedules closing, so the else branch is what keeps init from running with
        // a null mUserDto.
        if (mUserDto == null) {
            Toast.makeText(this, "该用户不存在", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
            if (mUserDto.getHeadphoto() != null) {
                // Naming by the URL's hashCode maps the same URL to the same file, so a later
                // visit reuses it; a hash of -42, for example, gives head_-42.jpg in the
                // take_photo directory.
                mHeadPhoto = new File(dir + "/head_" + mUserDto.getHeadphoto().hashCode() + ".jpg");
            }
            init();
        }

    }

    private void init() {
        mHeaderIV = (ImageView) findViewById(R.id.user_head_pic_iv);
        mNicknameTV = (TextView) findViewById(R.id.user_nickname_tv);
        mSexualTV = (TextView) findViewById(R.id.user_sexual_tv);
        mCityTV = (TextView) findViewById(R.id.user_city_tv);
        mAgeTV = (TextView) findViewById(R.id.user_age_tv);
        mSignTV = (TextView) findViewById(R.id.user_sign_TV);
        mNicknameTV.setOnLongClickListener(this);
        mSignTV.setOnLongClickListener(this);

        String nickname = mUserDto.getNickname();
        // Data may carry the literal text "null"; such values and empty ones leave the layout's
        // own text in place, and the same rule applies to each field below.
        if (!TextUtils.isEmpty(nickname) && !nickname.equals("null")) {
            mNicknameTV.setText(nickname);
        }
        String sign = mUserDto.getSign();
        if (!TextUtils.isEmpty(sign) && !sign.equals("null")) {
            mSignTV.setText(sign);
        }
        String city = mUserDto.getCity();
        if (!TextUtils.isEmpty(city) && !city.equals("null")) {
            mCityTV.setText(city);
        }
        String sexual = mUserDto.getSex();
        if (!TextUtils.isEmpty(sexual) && !sexual.equals("null")) {
            mSexualTV.setText(sexual);
        }
        String age = mUserDto.getAge();
        if (!TextUtils.isEmpty(age) && !age.equals("null")) {
            mAgeTV.setText(age);
        }
        String headPhotoUrl = mUserDto.getHeadphoto();
        // A non-empty URL means onCreate set mHeadPhoto, so exists() below cannot hit null; an
        // empty but non-null URL gets a file path yet is skipped here.
        if (!TextUtils.isEmpty(headPhotoUrl)) {
            if (mHeadPhoto.exists()) {
                // Decoding runs on a background task to keep disk work off the UI thread; only
                // setImageBitmap is posted back, since views must be touched on the UI thread.
                TaskExecutor.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        final Bitmap bm = BitmapFactory.decodeFile(mHeadPhoto.getPath());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mHeaderIV.setImageBitmap(bm);
                            }
                        });
                    }
                });
            } else {

                // Downloads straight into the cache file, so the next visit takes the exists()
                // branch above; the callback decodes that file and posts the bitmap to the UI
                // thread.
                FileDownloadHelper.downloadFileByTaskExecutor(headPhotoUrl, mHeadPhoto, 1,
                        new ProgressUpdateListener() {

                            @Override
                            public void onComplete() {
                                final Bitmap bm = BitmapFactory
                                        .decodeFile(mHeadPhoto.getPath());
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mHeaderIV.setImageBitmap(bm);
                                    }
                                });
                            }
                        });
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_head_pic_iv) {
            // Acts only once the image is on disk; before the download completes a click does
            // nothing.
            if (mHeadPhoto != null && mHeadPhoto.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(mHeadPhoto);
                // A file Uri with a wildcard image type lets any installed image viewer handle it.
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press; views that are not TextViews fall through with
        // false.
        boolean flag = false;
        if (v instanceof TextView) {
            // Copies whatever is displayed, which is the layout's default text when init skipped
            // the field.
            final String text = ((TextView) v).getText().toString();
            showCopyDialog(text);
            flag = true;
        }
        return flag;
    }

    private void showCopyDialog(final String text) {
        new AlertDialog.Builder(this)
                .setItems(new String[] {
                        "复制"
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the only item in the list, the copy entry.
                        if (which == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API
                                                                                          // 11
                                                                                          // and
                                                                                          // above
                                android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // A null label is accepted; only the plain text reaches the paste
                                // target.
                                cm.setPrimaryClip(ClipData.newPlainText(null, text));
                            } else {
                                // Older devices only offer the text clipboard, which takes a plain
                                // string.
                                android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setText(text);
                            }
                            Toast.makeText(ShowUserInfoActivity.this, "已复制", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }).create().show();
    }

}
