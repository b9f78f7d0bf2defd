package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.StoreSecret;
import com.telnonor.client.adapter.StoreSecretGalleryAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.bitmap.BitmapUtil;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.AddSecretDto;
import com.telnonor.client.interfaces.dtos.AddSecretResultDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles clicks for the photo area, the store button and the action-bar switch button in one
 * onClick, and overrides finish so that leaving before a successful store asks for confirmation.
 */
public class StoreSecretActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

    private static final String TAG = "StoreSecretActivity";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog to build the camera-or-gallery
     * chooser.
     */
    private static final int SHOW_DIALOG_PICK_TYPE = 1;

    /**
     * Request codes that onActivityResult dispatches on; both the pick and the take-photo results
     * lead on to a REQUEST_CODE_CUT_PHOTO crop request.
     */
    private static final int REQUEST_CODE_PICK_PIC = 100;
    private static final int REQUEST_CODE_TAKE_PHOTO = 101;
    private static final int REQUEST_CODE_CUT_PHOTO = 102;

    /**
     * The file shared by the camera and crop requests; it is reassigned before each crop, so after
     * a crop it names the crop output that the cut-photo branch decodes.
     */
    private File mTempPhoto;

    private Gallery mGallery;
    private StoreSecretGalleryAdapter mAdapter;

    private Button mStoreSaveBtn;

    private View mStoreLayout;
    private View mSuccesView;

    /**
     * Set only when saveAudio's upload succeeds; saveSecret sends it as the content when the
     * secret's type is not 1.
     */
    private String mAudioPath;
    private String mSecretImagePath;

    private UserDto userdto;

    /**
     * Read from the launching intent; its type chooses the text or audio route, and it is passed
     * on unchanged when switching to the jigsaw screen.
     */
    private StoreSecret storeSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 相机或裁剪返回前页面可能已重建，取回其输出文件
        if (savedInstanceState != null) {
            mTempPhoto = (File) savedInstanceState.getSerializable("mTempPhoto");
        }
        setContentView(R.layout.store_secret);
        mGallery = (Gallery) this.findViewById(R.id.store_gallery);
        mAdapter = new StoreSecretGalleryAdapter(mGallery, this);
        mGallery.setAdapter(mAdapter);
        // An alpha of 1 keeps unselected gallery items fully opaque instead of faded.
        mGallery.setUnselectedAlpha(1);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_header_bg));

        // A custom action-bar view holding the button that switches to the jigsaw store mode, laid
        // out at the right and vertically centred.
        View storeTV = getLayoutInflater().inflate(R.layout.abc_switch_store_way, null);
        Button switchBtn = (Button) storeTV.findViewById(R.id.switch_store_way_btn);
        switchBtn.setText("拼图埋秘密");
        switchBtn.setOnClickListener(this);

        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        alp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        getSupportActionBar().setCustomView(storeTV, alp);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Creates take_photo/tmpstore up front so the later createNewFile calls for camera and
        // crop output have a parent directory; cleanTempFile empties the same directory.
        File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
        File tmp = new File(dir + "/tmpstore/");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        // init looks up views, so it must run after setContentView.
        init();

        // The user's id is used in uploaded file names and in every server call below.
        userdto = SBDApplication.getInstance().getCurrentUser();

        storeSecret = (StoreSecret) this.getIntent().getSerializableExtra("storesecret");
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Any id other than SHOW_DIALOG_PICK_TYPE returns null, so no dialog is created for it.
        Dialog dialog = null;
        if (SHOW_DIALOG_PICK_TYPE == id) {
            AlertDialog.Builder pickTypeDialog = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // which is the index into the item array set below: 0 opens the camera, 1
                    // opens the gallery.
                    if (which == 0) {
                        // A fresh file named by the current millisecond count, so repeated shots
                        // do not overwrite each other.
                        mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"),
                                System.currentTimeMillis() + ".jpg");
                        L.d(TAG + " mTempPhoto " + mTempPhoto);
                        // Deleting and recreating leaves an empty target for the camera; an
                        // IOException is only printed and the camera is still started.
                        if (mTempPhoto.exists()) {
                            mTempPhoto.delete();
                        }
                        try {
                            mTempPhoto.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT the camera writes the full image into mTempPhoto,
                        // which the take-photo branch of onActivityResult then reads.
                        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhoto));
                        startActivityForResult(cameraintent, REQUEST_CODE_TAKE_PHOTO);
                    } else if (which == 1) {
                        // Lets the user choose any image from the media store; the chosen item
                        // comes back as the result's data Uri.
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, REQUEST_CODE_PICK_PIC);
                    }
                }
            };
            pickTypeDialog.setItems(new String[] { "拍照", "手机图片" }, onClickListener);
            dialog = pickTypeDialog.create();
        }
        return dialog;
    }

    private void init() {
        TextView tv = (TextView) findViewById(R.id.store_tips_tv);
        tv.setText(Html.fromHtml(getString(R.string.store_decypt_tip)));
        mStoreSaveBtn = (Button) findViewById(R.id.store_btn);
        mSuccesView = findViewById(R.id.store_secret_success_layout);
        mStoreLayout = findViewById(R.id.store_secret_layout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the photo area opens the chooser dialog built in onCreateDialog.
        if (id == R.id.store_photo_rl) {
            this.showDialog(SHOW_DIALOG_PICK_TYPE);
        } else if (id == R.id.store_btn) {
            // A checked index of 0 is treated as no position chosen; any other index is later sent
            // as the sudoku value.
            int storePosition = mAdapter.getCheckedIndex();
            if (storePosition == 0) {
                Toast.makeText(this, "请选中埋藏秘密的位置", Toast.LENGTH_SHORT).show();
            } else {
                // 检查网络是否可用
                NetworkState state = NetworkStateManager.getNetworkState();
                if (NetworkState.UNAVAILABLE.equals(state)) {
                    Toast.makeText(StoreSecretActivity.this, "无网络可用，请检查网络!", Toast.LENGTH_SHORT).show();
                } else {
                    // Disabling blocks repeated submits while uploads run; every failure path
                    // re-enables it, while success leaves it off and closes the screen.
                    mStoreSaveBtn.setEnabled(false);
                    // Type 1 goes straight to the image step; any other type uploads the audio
                    // first, and that upload's success runs the same image step.
                    if (storeSecret.getType() == 1) {
                        if (mAdapter.isSelectAddBitmap()) {
                            saveImage();
                        } else {
                            mSecretImagePath = getSystemImagePath(mAdapter.getSelectImageId());
                            saveSecret();
                        }
                    } else {
                        saveAudio();
                    }
                }
            }
        } else if (id == R.id.switch_store_way_btn) {
            // Starts the jigsaw screen with the same secret, then calls finishNoAnim instead of
            // this class's finish, whose confirmation dialog would appear while the success view
            // is hidden.
            Intent viewIntent = new Intent(StoreSecretActivity.this, JigsawStoreActivity.class);
            viewIntent.putExtra("storesecret", storeSecret);
            startActivity(viewIntent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            finishNoAnim();
        }
    }

    /**
     * Uploads the secret's audio to the user-secret-audios bucket under a name like s_42_ plus a
     * timestamp plus .3gp for user 42. The upload call, its failure callback and any exception it
     * throws all end the same way: a toast, the spinner hidden and the button re-enabled.
     */
    private void saveAudio() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {
            public void run() {
                String bucketName = "user-secret-audios";
                String fileName = "s_" + userdto.getId() + "_" + Util.getTimestamp() + ".3gp";
                String contentType = "audio/amr";
                try {
                    SbdClient.upload(
                            StoreSecretActivity.this,
                            userdto.getId(),
                            bucketName,
                            fileName,
                            storeSecret.getAudio(),
                            contentType,
                            new HttpResponseHandler<UploadFileResponseDto>() {
                                public void onSuccess(final UploadFileResponseDto result) {
                                    // The work is posted to the UI thread because it touches the
                                    // adapter and views and starts the next step, which shows the
                                    // spinner.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mAudioPath = result.getUrl();
                                            if (mAdapter.isSelectAddBitmap()) {
                                                saveImage();
                                            } else {
                                                mSecretImagePath = getSystemImagePath(mAdapter.getSelectImageId());
                                                saveSecret();
                                            }
                                        }
                                    });
                                }

                                public void onFailure(final int code, final String error) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            L.e(TAG + "调用百度上传图片接口出错：" + "code:" + code + ";error:" + error);
                                            Toast.makeText(StoreSecretActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT)
                                                    .show();
                                            dismissSpinningPopupWindow();
                                            mStoreSaveBtn.setEnabled(true);
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    // Catches exceptions thrown by the upload call itself, as distinct from
                    // failures reported through onFailure.
                    L.e(e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(StoreSecretActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            dismissSpinningPopupWindow();
                            mStoreSaveBtn.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Compresses the adapter's current bitmap to an in-memory JPEG and uploads it to
     * user-secret-imgs; on success the returned URL becomes mSecretImagePath and saveSecret runs.
     */
    private void saveImage() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {
            public void run() {
                String bucketName = "user-secret-imgs";
                String fileName = "s_" + userdto.getId() + "_" + Util.getTimestamp() + ".jpg";
                String contentType = "image/jpeg";
                try {
                    Bitmap bitmap = mAdapter.getBitmapDrawable().getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 70 out of 100 trades some image detail for a smaller upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    final InputStream instream = new ByteArrayInputStream(baos.toByteArray());

                    SbdClient.upload(StoreSecretActivity.this, userdto.getId(), bucketName, fileName, instream,
                            contentType, new HttpResponseHandler<UploadFileResponseDto>() {
                                public void onSuccess(final UploadFileResponseDto result) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mSecretImagePath = result.getUrl();
                                            saveSecret();
                                        }
                                    });
                                    // The stream is closed in both callbacks once the UI work is
                                    // posted, because the upload no longer needs it.
                                    Util.closeCloseable(instream);
                                }

                                public void onFailure(final int code, final String error) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            L.e(TAG + "调用百度上传图片接口出错：" + "code:" + code + ";error:" + error);
                                            Toast.makeText(StoreSecretActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT)
                                                    .show();
                                            dismissSpinningPopupWindow();
                                            mStoreSaveBtn.setEnabled(true);
                                        }
                                    });
                                    Util.closeCloseable(instream);
                                }
                            });
                } catch (Exception e) {
                    L.e(e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(StoreSecretActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            dismissSpinningPopupWindow();
                            mStoreSaveBtn.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the AddSecretDto from the secret, the chosen image path, the tip and the checked
     * position, and sends it to addSecret. Success shows the animation screen, and failure
     * restores the button.
     */
    private void saveSecret() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {
            public void run() {
                AddSecretDto addSecretDto = new AddSecretDto();

                // A type 1 secret sends its own text content; any other type sends the audio URL
                // saved by saveAudio.
                String content = storeSecret.getType() == 1 ? storeSecret.getContent()
                        : mAudioPath;
                EditText tipET = (EditText) findViewById(R.id.store_tips_et);
                String tip = tipET.getText().toString();

                // An empty tip is replaced with a fixed default text, so the server always
                // receives a non-empty tip.
                if (TextUtils.isEmpty(tip)) {
                    tip = "靠缘分...";
                }

                addSecretDto.setContent(content);
                addSecretDto.setPhotopath(mSecretImagePath);
                addSecretDto.setTip(tip);
                addSecretDto.setNumber(String.valueOf(storeSecret.getNumber()));
                // The checked gallery index is sent as text, for example index 3 becomes "3".
                addSecretDto.setSudoku(String.valueOf(mAdapter.getCheckedIndex()));
                addSecretDto.setType(String.valueOf(storeSecret.getType()));
                SbdClient.addSecret(StoreSecretActivity.this, userdto.getId(), addSecretDto,
                        new HttpResponseHandler<AddSecretResultDto>() {
                            public void onSuccess(AddSecretResultDto result) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Making the success view visible also makes finish skip
                                        // its confirmation dialog and clean up directly.
                                        mSuccesView.setVisibility(View.VISIBLE);
                                        mStoreLayout.setVisibility(View.GONE);
                                        dismissSpinningPopupWindow();
                                        final ImageView aminView = (ImageView) StoreSecretActivity.this
                                                .findViewById(R.id.store_secret_success_iv);
                                        aminView.setImageResource(R.drawable.store_anim);
                                        // The cast relies on store_anim being an animation
                                        // drawable; it must be started explicitly to play.
                                        AnimationDrawable drawable = (AnimationDrawable) aminView.getDrawable();
                                        drawable.start();

                                        // Closes the screen 2000 ms later, after the animation has
                                        // had time to play.
                                        TaskExecutor.scheduleTaskOnUiThread(2000, new Runnable() {
                                            public void run() {
                                                finishNoAnim();
                                            }
                                        });
                                    }
                                });
                            }

                            public void onFailure(final int code, final String error) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        L.e(TAG + "调用平台获取用户信息接口出错：" + "code:" + code + ";error:" + error);
                                        Toast.makeText(StoreSecretActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT)
                                                .show();
                                        dismissSpinningPopupWindow();
                                        mStoreSaveBtn.setEnabled(true);
                                    }
                                });
                            }
                        });
            }
        });

    }

    // 选中系统图片，获取系统图片的路径
    private String getSystemImagePath(int id) {
        return "system://" + getResources().getResourceEntryName(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera or crop file across recreation; File is Serializable, and
        // onCreate restores it under the same key.
        outState.putSerializable("mTempPhoto", mTempPhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave mTempPhoto unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_PIC) {
                // A picked image arrives as a content Uri, so only the crop target needs a fresh
                // file here. mTempPhoto must point at the crop output, because the
                // REQUEST_CODE_CUT_PHOTO branch decodes exactly that file.
                mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"),
                        System.currentTimeMillis() + ".jpg");
                L.d(TAG + " mTempPhoto " + mTempPhoto);
                if (mTempPhoto.exists()) {
                    mTempPhoto.delete();
                }
                try {
                    mTempPhoto.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Crops the picked image at 510 by 680 into the new mTempPhoto.
                startPhotoZoom(data.getData(), 510, 680, Uri.fromFile(mTempPhoto));
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // The camera wrote into the current mTempPhoto, so its Uri must be captured
                // before the field is reassigned. The crop reads from that old file and writes
                // into the new one.
                Uri fromUri = Uri.fromFile(mTempPhoto);
                mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"),
                        System.currentTimeMillis() + ".jpg");
                L.d(TAG + " mTempPhoto " + mTempPhoto);
                if (mTempPhoto.exists()) {
                    mTempPhoto.delete();
                }
                try {
                    mTempPhoto.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri toUri = Uri.fromFile(mTempPhoto);
                startPhotoZoom(fromUri, 510, 680, toUri);
            } else if (requestCode == REQUEST_CODE_CUT_PHOTO) {
                L.d(TAG + " onActivityResult ");
                // The request size is 510 by 680 scaled by half the screen density: at density 2.0
                // it is 510 by 680, and at 1.5 it is 382 by 510 because the cast truncates 382.5.
                float density = getResources().getDisplayMetrics().density;
                final int reqWidth = (int) (510 * density / 2);
                final int reqHeight = (int) (680 * density / 2);
                // This decodes the file that the take-photo or pick branch last assigned to
                // mTempPhoto as the crop target.
                final Bitmap photo = BitmapUtil.decodeSampledBitmapFromFileName(mTempPhoto.getAbsolutePath(),
                        reqWidth, reqHeight);
                // If decoding returns null, for example when the crop wrote nothing, no bitmap is
                // added and nothing is shown.
                if (photo != null) {
                    TaskExecutor.executeTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The executor task only posts back to the UI thread, so the
                                // resize and the adapter update both run there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap scalePhoto = BitmapUtil.resizeBitmap(reqWidth, reqHeight, photo, true,
                                                false);
                                        // resizeBitmap may return the same object; the original is
                                        // recycled only when a new bitmap replaced it, so the one
                                        // being added is never recycled.
                                        if (scalePhoto != photo) {
                                            photo.recycle();
                                        }
                                        mAdapter.addBitmap(scalePhoto);
                                        // Setting the adapter again makes the gallery rebuild its
                                        // items, including the newly added bitmap.
                                        mGallery.setAdapter(mAdapter);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the image at uri to a crop activity with a width-to-height aspect ratio matching the
     * requested output size. Because return-data is false, the result is read back from saveTo in
     * the cut-photo branch rather than from the result intent.
     */
    private void startPhotoZoom(Uri uri, int width, int heigth, Uri saveTo) {
        L.d(TAG + " uri " + uri);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", heigth);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", heigth);
        intent.putExtra("noFaceDetection", false);

        intent.putExtra("scale", true);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveTo);
        // return-data为false时，裁剪结果写入 output 指定的文件
        intent.putExtra("return-data", false);

        // JPEG.toString() gives the enum constant name, so the extra carries the string JPEG.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
    }

    @Override
    public void finish() {
        // After a successful store the screen closes and clears temp files at once; otherwise the
        // user must confirm, and the negative button's null listener just closes the dialog.
        if (mSuccesView.getVisibility() == View.VISIBLE) {
            finishNoAnim();
            cleanTempFile();
        } else {
            new AlertDialog.Builder(StoreSecretActivity.this).setTitle("您确定要放弃埋秘密吗")
                    .setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishNoAnim();
                            // Called right after finishing so that the exit uses the hold and
                            // slide-out-left animations.
                            overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
                            cleanTempFile();
                        }
                    }).show();
        }
    }

    /**
     * On a background thread, deletes each file directly inside take_photo/tmpstore, which holds
     * the camera and crop outputs created by this screen.
     */
    private void cleanTempFile() {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
                File tmp = new File(dir + "/tmpstore/");
                if (tmp.exists()) {
                    File[] files = tmp.listFiles();
                    for (File file : files) {
                        file.delete();
                    }

                }
            }
        });
    }

    /**
     * Public so that code holding this activity can enable or disable the store button; the store
     * flow above also sets it.
     */
    public void updateDoneBtnEnable(boolean enabled) {
        mStoreSaveBtn.setEnabled(enabled);
    }

}
