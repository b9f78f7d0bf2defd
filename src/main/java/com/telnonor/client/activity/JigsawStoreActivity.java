/*
 * Lets the user hide a secret behind a 3x3 picture puzzle. A picture is split into nine pieces on
 * nine tiles; the picture is either the default drawable or a gallery or camera image passed
 * through the system crop activity. Tapping two tiles swaps them, and the order that results is
 * sent with the secret. mJigsawBitmaps holds the pieces in on-screen order, and each tile's tag is
 * the piece it shows, so every swap updates both. Decoding, splitting and network calls run
 * through TaskExecutor, and their results come back to the UI thread with runOnUiThread.
 */
package com.telnonor.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar.LayoutParams;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.StoreSecret;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.bitmap.BitmapUtil;
import com.telnonor.client.bitmap.ImagePiece;
import com.telnonor.client.bitmap.ImageSplitter;
import com.telnonor.client.bitmap.RecyclingBitmapDrawable;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.AddJigsawSecretDto;
import com.telnonor.client.interfaces.dtos.AddSecretResultDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.JigsawItemImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles clicks for the action-bar switch button and, by view id, for the photo area and the
 * store button. Its overridden finish() asks for confirmation until the secret has been stored.
 */
public class JigsawStoreActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

    private static final String TAG = "StoreSecretActivity";


    /**
     * The three request codes are told apart in onActivityResult, which routes each result to the
     * next step: pick or capture leads to crop, and crop leads to loading the tiles.
     */
    private static final int REQUEST_CODE_PICK_PIC = 200;

    private static final int REQUEST_CODE_TAKE_PHOTO = 201;

    private static final int REQUEST_CODE_CUT_PHOTO = 202;

    private Button mStoreSaveBtn;
    /**
     * Dialog id passed to showDialog and built in onCreateDialog.
     */
    private static final int SHOW_DIALOG_PICK_TYPE = 2;

    private View mSuccesView;
    private View mStoreLayout;


    /**
     * Comes from the "storesecret" intent extra. Type 1 sends its text content; any other type
     * sends the URL of its uploaded audio instead.
     */
    private StoreSecret storeSecret;
    /**
     * Set from the audio upload result and used as the secret's content when the type is not 1.
     */
    private String mAudioPath;
    private String mSecretImagePath;
    /**
     * File the camera or the crop activity writes into. It is replaced before each crop, so the
     * crop never writes into its own source.
     */
    private File mTempPhoto;

    private UserDto userdto; // 当前用户

    /**
     * Stays true until a cropped image has been split onto the tiles. While true, saving sends the
     * default drawable's system path instead of uploading a merged image.
     */
    private boolean isDefualtJigsawImg = true;
    /**
     * Created lazily on the first swap and released in releasePlayerAndTiles.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Pieces in display order; position i holds the piece shown by tile i, and each piece's index
     * is where it started. The field is null while a new image is being split.
     */
    private List<ImagePiece> mJigsawBitmaps;
    /**
     * The nine tiles in position order 0 to 8, filled by init.
     */
    private List<JigsawItemImageView> mJigsawViews;

    /**
     * The first tap selects a tile. A tap on the selected tile clears the selection, and a tap on
     * another tile swaps the two. For example, swapping tiles 0 and 4 on a fresh grid turns the
     * sequence into "412305678", which enables saving.
     */
    private View.OnClickListener mJigsawViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until nine pieces exist, including while a new image is split and
            // the list is null.
            if (mJigsawBitmaps == null || mJigsawBitmaps.size() != 9) {
                return;
            }
            JigsawItemImageView checkView = null;
            // Finds the selected tile. Because a swap always clears the selection, at most one
            // tile is checked at a time.
            for (JigsawItemImageView jv : mJigsawViews) {
                if (jv.isChecked()) {
                    if (jv == v) {
                        jv.setChecked(false);
                        return;
                    }
                    checkView = jv;
                    break;
                }
            }
            if (checkView == null) {
                JigsawItemImageView view = (JigsawItemImageView) v;
                view.setChecked(true);
                return;
            }

            JigsawItemImageView clickView = (JigsawItemImageView) v;
            Drawable d1 = checkView.getBackground();
            Drawable d2 = clickView.getBackground();

            // The selection is cleared before the backgrounds trade places.
            checkView.setChecked(false);
            clickView.setBackgroundDrawable(d1);
            checkView.setBackgroundDrawable(d2);


            // Tags are swapped along with the backgrounds so that each tile's tag stays the piece
            // it draws.
            ImagePiece p2 = (ImagePiece) clickView.getTag();
            ImagePiece p1 = (ImagePiece) checkView.getTag();
            clickView.setTag(p1);
            checkView.setTag(p2);


            // Both pieces are found in the list and swapped there, which keeps the list in the
            // same order as the tiles.
            int index1 = mJigsawBitmaps.indexOf(p1);
            int index2 = mJigsawBitmaps.indexOf(p2);
            Collections.swap(mJigsawBitmaps, index1, index2);

            // The unscrambled order gives away nothing, so saving is disabled exactly when every
            // piece is back in its own place.
            if(getJigsawSequence().equals("012345678")){
                mStoreSaveBtn.setEnabled(false);
            }else{
                mStoreSaveBtn.setEnabled(true);
            }
            // Plays the click sound after the swap has been applied.
            playJigsawClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 相机或裁剪返回前页面可能已重建，取回其输出文件
        if (savedInstanceState != null) {
            mTempPhoto = (File) savedInstanceState.getSerializable("mTempPhoto");
        }
        setContentView(R.layout.jigsaw_store_secret);

        // Puts the switch button into the action bar as a custom view, aligned right and centred
        // vertically.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_header_bg));

        View storeTV = getLayoutInflater().inflate(R.layout.abc_switch_store_way, null);
        Button switchBtn = (Button) storeTV.findViewById(R.id.switch_store_way_btn);
        switchBtn.setText("九宫格埋秘密");
        switchBtn.setOnClickListener(this);

        LayoutParams alp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        alp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        getSupportActionBar().setCustomView(storeTV, alp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Makes sure the tmpstore folder exists for the camera and crop outputs; cleanTempFile
        // empties the same folder on exit.
        File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
        final File tmp = new File(dir + "/tmpstore/");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

        // init must run before the worker below reads mJigsawViews.
        init();
        userdto = SBDApplication.getInstance().getCurrentUser();

        storeSecret = (StoreSecret) getIntent().getSerializableExtra("storesecret");


        // Decodes the default puzzle image off the UI thread. The tiles stay blank until
        // updateJigsawViewsBgWithBitmap posts their backgrounds.
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                // The target size is 510x680 scaled by half the screen density. At density 2.0 it
                // is 510x680, and at 3.0 it is 765x1020. This keeps the same 3:4 shape that the
                // crop asks for.
                int reqWidth = (int) (510 * density / 2);
                int reqHeight = (int) (680 * density / 2);
                Bitmap src = BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.store_jigsaw_bg_defualt, reqWidth, reqHeight);
                if (src != null)
                    updateJigsawViewsBgWithBitmap(src);
            }
        });


    }


    /**
     * Runs on a worker thread. It splits the source into a 3x3 grid, tags each tile with its piece
     * and recycles the source. It then posts the background update to the UI thread, because views
     * may only be changed there.
     */
    private void updateJigsawViewsBgWithBitmap(final Bitmap src) {
        mJigsawBitmaps = ImageSplitter.split(src, 3, 3);
        // Assumes the split gave nine pieces, one for each of the nine tiles.
        for (int i = 0; i <= 8; i++) {
            JigsawItemImageView view = mJigsawViews.get(i);
            view.setTag(mJigsawBitmaps.get(i));
        }
        src.recycle();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateJigsawViewsBg();
            }
        });
    }

    /**
     * Gives tile i the piece at list position i. It does nothing if the list is missing or its
     * size differs from the tile count, and it skips recycled bitmaps so a freed piece is never
     * drawn.
     */
    private void updateJigsawViewsBg(){
        if (mJigsawBitmaps == null || mJigsawViews.size() != mJigsawBitmaps.size()) {
            return;
        }
        int i = 0;
        for (JigsawItemImageView v : mJigsawViews) {
            Bitmap bp = mJigsawBitmaps.get(i).bitmap;
            if (bp != null && !bp.isRecycled()) {
                v.setBackgroundDrawable(new RecyclingBitmapDrawable(getResources(), bp));
            }
            i++;
        }
    }

    /**
     * Backgrounds are detached before the bitmaps are recycled, so no tile is left pointing at a
     * freed bitmap.
     */
    private void cleanJigsawViewsBg() {
        for (JigsawItemImageView view : mJigsawViews) {
            view.setBackgroundDrawable(null);
        }
        for (ImagePiece p : mJigsawBitmaps) {
            if (p.bitmap != null && !p.bitmap.isRecycled()) {
                p.bitmap.recycle();
            }
        }
    }

    /**
     * Joins the pieces in their current scrambled order, so the uploaded picture is the puzzle as
     * the user left it.
     */
    private Bitmap mergeImagePieces() {
        return ImageSplitter.mergeWithOrder(mJigsawBitmaps, 3, 3);
    }

    /**
     * Appends each piece's original index in display order. With the indices 0 to 8 this gives a
     * nine-character string, and "012345678" means unscrambled.
     */
    private String getJigsawSequence() {
        StringBuilder sb = Util.getThreadSafeStringBuilder();
        for (ImagePiece p : mJigsawBitmaps) {
            sb.append(p.index);
        }
        L.d("@@@@@@@@ getJigsawSequeen " + sb.toString());
        return sb.toString();
    }

    // 对话框
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (SHOW_DIALOG_PICK_TYPE == id) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setItems(new String[]{"拍照", "手机图片"}, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // The timestamp names a fresh file, and any old file with that name is
                        // deleted and created again empty. If creation fails, the trace is printed
                        // and the camera is still launched.
                        mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"), System.currentTimeMillis()
                                + ".jpg");
                        L.d("@@@@@ mTempPhoto " + mTempPhoto);
                        if (mTempPhoto.exists()) {
                            mTempPhoto.delete();
                        }
                        try {
                            mTempPhoto.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 调用相机拍照
                        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhoto)); // 定制名字
                        startActivityForResult(cameraintent, REQUEST_CODE_TAKE_PHOTO);
                    } else if (which == 1) {
                        // 图库选择图片
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        // Asks for an image from the shared external image store; the result
                        // arrives with REQUEST_CODE_PICK_PIC.
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, REQUEST_CODE_PICK_PIC);

                    }
                }
            });
            dialog = alert.create();
        }
        return dialog;
    }

    /**
     * Binds the store button and the two layouts that swap on success. It then looks up the tiles
     * by the generated ids jigsaw_descryt_position_0 to _8, so each tile's place in the list is
     * its grid position.
     */
    private void init() {

        mStoreSaveBtn = (Button) findViewById(R.id.store_btn);


        mSuccesView = findViewById(R.id.store_secret_success_layout);
        mStoreLayout = findViewById(R.id.store_secret_layout);


        mJigsawViews = new ArrayList<>(9);
        for (int i = 0; i <= 8; i++) {
            int resID = getResources().getIdentifier("jigsaw_descryt_position_" + i, "id", getPackageName());
            JigsawItemImageView view = (JigsawItemImageView) findViewById(resID);
            view.setOnClickListener(mJigsawViewOnClickListener);
            mJigsawViews.add(view);
        }

    }

    /**
     * Clears any selection so that a tile selected before a new image loads cannot trigger a swap
     * onto the new pieces.
     */
    private void resetCheckState() {
        if (mJigsawViews != null) {
            for (JigsawItemImageView jv : mJigsawViews) {
                if (jv.isChecked()) {
                    jv.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.store_photo_rl) {
            showDialog(SHOW_DIALOG_PICK_TYPE);
        } else if (id == R.id.store_btn) { // 埋秘密
            // The network check runs before the button is disabled, so a failed check leaves the
            // button usable.
            NetworkState state = NetworkStateManager.getNetworkState();
            if (NetworkState.UNAVAILABLE.equals(state)) {
                Toast.makeText(this, "无网络可用，请检查网络!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled to block repeated taps while saving; every failure path enables it again.
            mStoreSaveBtn.setEnabled(false);
            // Type 1 uploads the scrambled image, or uses the default drawable's path when no
            // image was chosen, and then stores the secret. Other types upload the audio first and
            // then follow the same image step.
            if (storeSecret.getType() == 1) {
                if(!isDefualtJigsawImg){
                    saveImage();
                }else{
                    mSecretImagePath = getSystemImagePath(R.drawable.store_jigsaw_bg_defualt);
                    saveSecret();
                }
            } else {
                saveAudio();
            }
        } else if (id == R.id.switch_store_way_btn) {
            // Opens the other store screen with the same StoreSecret and leaves this one without
            // the confirmation dialog.
            Intent viewIntent = new Intent(this, StoreSecretActivity.class);
            viewIntent.putExtra("storesecret", storeSecret);
            startActivity(viewIntent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            finishNoAnim();
        }
    }

    /**
     * Uploads the secret's audio to the "user-secret-audios" bucket. On success the upload URL is
     * kept and the image step runs on the UI thread. The two failure routes, an error callback or
     * an exception thrown while starting the upload, each show a toast, dismiss the spinner and
     * enable the button again.
     */
    private void saveAudio() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {

                String bucketName = "user-secret-audios";
                // For user id 42 the name looks like "s_42_<timestamp>.3gp".
                final String fileName = "s_" + userdto.getId() + "_" + Util.getTimestamp() + ".3gp";
                String contentType = "audio/amr";
                try {
                    SbdClient.upload(JigsawStoreActivity.this, userdto.getId(), bucketName, fileName, storeSecret.getAudio(), contentType,
                            new HttpResponseHandler<UploadFileResponseDto>() {
                                @Override
                                public void onSuccess(final UploadFileResponseDto result) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The audio URL has to be stored before saveSecret
                                            // runs, because saveSecret reads it as the content.
                                            mAudioPath = result.getUrl();
                                            if (!isDefualtJigsawImg) {
                                                saveImage();
                                            } else {
                                                mSecretImagePath = getSystemImagePath(R.drawable.store_jigsaw_bg_defualt);
                                                saveSecret();
                                            }


                                        }
                                    });

                                }

                                @Override
                                public void onFailure(final int code, final String error) {

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            L.e("StoreSecretActivity调用百度上传图片接口出错：code:" + code + ";" + "error:" + error);
                                            Toast.makeText(JigsawStoreActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                                            dismissSpinningPopupWindow();
                                            mStoreSaveBtn.setEnabled(true);
                                        }
                                    });

                                }
                            });
                } catch (Exception e) {
                    L.e(e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(JigsawStoreActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            dismissSpinningPopupWindow();
                            mStoreSaveBtn.setEnabled(true);
                        }
                    });
                }

            }
        });
    }

    /**
     * 上传拼接后的拼图图片
     */
    private void saveImage() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {

                final String bucketName = "user-secret-imgs";
                final String fileName = "s_" + userdto.getId() + "_" + Util.getTimestamp() + ".jpg";
                final String contentType = "image/jpeg";
                try {
                    Bitmap bm = mergeImagePieces();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // JPEG quality 80 on a scale of 0 to 100.
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                    // The stream wraps the compressed bytes and is closed in both callbacks once
                    // the UI work has been posted.
                    final InputStream instream = new ByteArrayInputStream(baos.toByteArray());
                    SbdClient.upload(JigsawStoreActivity.this, userdto.getId(), bucketName, fileName, instream, contentType,
                            new HttpResponseHandler<UploadFileResponseDto>() {

                                @Override
                                public void onSuccess(final UploadFileResponseDto result) {

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mSecretImagePath = result.getUrl();
                                            L.d("@@@@@ JigsawStoreActivity upload result: " + result);
                                            saveSecret();
                                        }
                                    });

                                    Util.closeCloseable(instream);

                                }

                                @Override
                                public void onFailure(final int code, final String error) {

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            L.e("StoreSecretActivity调用百度上传图片接口出错：code:" + code + ";" + "error:" + error);
                                            Toast.makeText(JigsawStoreActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(JigsawStoreActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            dismissSpinningPopupWindow();
                            mStoreSaveBtn.setEnabled(true);
                        }
                    });
                }

            }
        });
    }

    /**
     * Builds the secret request from the current state. The content is the text for type 1 and the
     * audio URL for other types. The tip is empty, number and type are sent as strings, and the
     * jigsaw is the current tile order.
     */
    private void saveSecret() {
        showSpinningPopupWindow("正在埋秘密");
        TaskExecutor.executeTask(new Runnable() {
            public void run() {
                AddJigsawSecretDto addSecretDto = new AddJigsawSecretDto();
                // 保存秘密
                addSecretDto.setContent(storeSecret.getType() == 1 ? storeSecret.getContent() : mAudioPath);
                addSecretDto.setPhotopath(mSecretImagePath);
                addSecretDto.setTip("");
                addSecretDto.setNumber(String.valueOf(storeSecret.getNumber()));
                addSecretDto.setJigsaw(getJigsawSequence());
                addSecretDto.setType(String.valueOf(storeSecret.getType()));
                // 调用添加秘密接口
                SbdClient.addSecretV2(JigsawStoreActivity.this, userdto.getId(), addSecretDto, new HttpResponseHandler<AddSecretResultDto>() {

                    @Override
                    public void onSuccess(final AddSecretResultDto result) {

                        runOnUiThread(new Runnable() {
                            public void run() {

                                // On success the form is hidden, the success animation plays and
                                // the screen closes after 2000 ms. Because the success view is
                                // visible by then, finish skips the confirmation dialog.
                                mSuccesView.setVisibility(View.VISIBLE);
                                mStoreLayout.setVisibility(View.GONE);
                                dismissSpinningPopupWindow();
                                ImageView aminView = (ImageView) findViewById(R.id.store_secret_success_iv);
                                aminView.setImageResource(R.drawable.store_anim);
                                AnimationDrawable drawable = (AnimationDrawable) aminView.getDrawable();
                                drawable.start();
                                TaskExecutor.scheduleTaskOnUiThread(2000, new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int code, final String error) {
                        // On failure the spinner is dismissed and the button is enabled again, so
                        // the user can retry with the same tile order.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                L.e("StoreSecretActivity调用平台获取用户信息接口出错：code:" + code + ";" + "error:" + error);
                                Toast.makeText(JigsawStoreActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                                dismissSpinningPopupWindow();
                                mStoreSaveBtn.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
    }

    private String getSystemImagePath(int id) {
        return "system://" + this.getResources().getResourceEntryName(id);
    }

    /**
     * Keeps mTempPhoto if the activity is recreated while the camera or crop is in front;
     * java.io.File is Serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mTempPhoto", mTempPhoto);
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancelled pick, photo or crop leaves the
     * current tiles as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 可以根据多个请求代码来作相应的处理
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_PIC) {
                // A new empty file becomes the crop's destination, and the gallery URI is the
                // crop's source.
                mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"), System.currentTimeMillis()
                        + ".jpg");
                L.d("@@@@@ mTempPhoto " + mTempPhoto);
                if (mTempPhoto.exists()) {
                    mTempPhoto.delete();
                }
                try {
                    mTempPhoto.createNewFile();
                } catch (IOException e) {
                    L.e(e);
                }

                // Crops the gallery image into a new temp file. The crop is told not to return
                // data, so its result is read back from mTempPhoto.
                startPhotoZoom(data.getData(), 510, 680, Uri.fromFile(mTempPhoto));
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) { // 检索拍照

                // The camera file's URI is taken before mTempPhoto is replaced. The crop
                // therefore reads the photo and writes to a different file.
                Uri fromUri = Uri.fromFile(mTempPhoto);

                mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"), System.currentTimeMillis()
                        + ".jpg");
                L.d("@@@@@ mTempPhoto " + mTempPhoto);
                if (mTempPhoto.exists()) {
                    mTempPhoto.delete();
                }
                try {
                    mTempPhoto.createNewFile();
                } catch (IOException e) {
                    L.e(e);
                }
                Uri toUri = Uri.fromFile(mTempPhoto);

                startPhotoZoom(fromUri, 510, 680, toUri);

            } else if (requestCode == REQUEST_CODE_CUT_PHOTO) {
                // Drops any selection before the tiles are replaced.
                resetCheckState();
                L.d("@@@@@@@@@ onActivityResult REQUEST_CODE_CUT_PHOTO");
                // Decodes the cropped file at the same density-scaled size as the default image.
                float density = getResources().getDisplayMetrics().density;
                final int reqWidth = (int) (510 * density / 2);
                final int reqHeight = (int) (680 * density / 2);
                final Bitmap photo = BitmapUtil.decodeSampledBitmapFromFileName(mTempPhoto.getAbsolutePath(), reqWidth, reqHeight);
                if (photo != null) {
                    try {
                        // Backgrounds are detached here, on the UI thread, before the worker
                        // recycles the old bitmaps.
                        for (JigsawItemImageView view : mJigsawViews) {
                            view.setBackgroundDrawable(null);
                        }
                        // 新图片切开后是原顺序，打乱之前不能保存
                        mStoreSaveBtn.setEnabled(false);

                        // Until the worker sets the new pieces, the list is null, so taps on the tiles
                        // do nothing and saving stays off.
                        final List<ImagePiece> oldPieces = mJigsawBitmaps;
                        mJigsawBitmaps = null;
                        TaskExecutor.executeTask(new Runnable() {
                            @Override
                            public void run() {
                                // Recycles the previous pieces off the UI thread; the views
                                // stopped referencing them above.
                                for (ImagePiece p : oldPieces) {
                                    if (p.bitmap != null && !p.bitmap.isRecycled()) {
                                        p.bitmap.recycle();
                                    }
                                }
                                // Scales the photo to the required size. If a new bitmap comes
                                // back, the decoded photo is recycled; otherwise the photo itself
                                // is split and recycled inside updateJigsawViewsBgWithBitmap.
                                Bitmap scalePhoto = BitmapUtil.resizeBitmap(reqWidth, reqHeight, photo, true, false);
                                if (scalePhoto != photo) {
                                    photo.recycle();
                                }
                                updateJigsawViewsBgWithBitmap(scalePhoto);
                                // From here on, saving uploads the merged image instead of sending
                                // the default path.
                                isDefualtJigsawImg = false;
                            }
                        });

                    } catch (Exception e) {
                        L.e(e);
                    }
                }
            }
        }
    }

    /**
     * Starts the system crop activity on uri. Passing the same numbers as aspect and output size
     * (510 and 680) gives a 510x680 image with a 3:4 shape. The JPEG is written to saveTo, and
     * return-data is false, so the result is read from that file.
     */
    private void startPhotoZoom(Uri uri, int width, int heigth, Uri saveTo) {

        L.d("@@@@@@@@ uri " + uri);

        // 调用系统提供的裁剪功能
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true有这句才能出来最后的裁剪页面.
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", heigth);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", heigth);
        // Extra options for the crop activity: face detection, scaling, the output file, no
        // returned bitmap and JPEG as the output format.
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveTo);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);

    }

    /**
     * Once the success view is showing, finishing releases the player and tile bitmaps and clears
     * the temp files. Before that, leaving needs a confirmation, and then does the same.
     */
    @Override
    public void finish() {
        // This branch is also reached by the timer scheduled after a successful save.
        if (mSuccesView.getVisibility() == View.VISIBLE) {
            finishNoAnim();
            cleanTempFile();
            releasePlayerAndTiles();

        } else {
            // "No" only closes the dialog; "Yes" leaves and cleans up as in the success branch.
            new AlertDialog.Builder(this).setTitle("您确定要放弃埋秘密吗").setNegativeButton("否", null)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishNoAnim();
                            overridePendingTransition(R.anim.hold, R.anim.slide_out_left);

                            cleanTempFile();
                            releasePlayerAndTiles();
                        }
                    }).show();
        }
    }

    /**
     * Releases the player and the tile bitmaps. Exceptions are logged so that finishing still
     * completes.
     */
    private void releasePlayerAndTiles() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            cleanJigsawViewsBg();
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Deletes every file in tmpstore on a worker thread and keeps the folder itself.
     */
    private void cleanTempFile() {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                File dir = SBDApplication.getInstance().getMyFilesDir("take_photo");
                File tmp = new File(dir + "/tmpstore/");

                if (tmp.exists()) {
                    File[] fs = tmp.listFiles();
                    for (File f : fs) {
                        f.delete();
                    }
                }
            }
        });
    }

    /**
     * Creates the player on first use. Later calls reuse it, and start plays the sound again once
     * the previous playback has finished. Errors are logged so a sound failure never undoes a
     * swap.
     */
    private void playJigsawClick() {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayer.create(this, R.raw.jigsaw_click);
            }
            mMediaPlayer.start();
        } catch (Exception e) {
            L.e(e);
        }
    }
}
