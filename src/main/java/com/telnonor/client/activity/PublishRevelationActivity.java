/*
 * Lets the user write a post for the circle passed in the launching intent, attach up to six
 * pictures from the camera or an album picker, and send it to the server. Pressing post builds a
 * RevelationDto from the text, the anonymous flag, the circle id, the nickname and the current
 * time. If there are no pictures it is sent at once. Otherwise the pictures are uploaded one after
 * another through TaskExecutor, each entry is replaced by its uploaded URL, and the post is sent
 * after the last one. The photo list lives in the PhotoAdapter and is saved with the camera output
 * file, so results that come back from the camera or picker after the screen is recreated still
 * apply. A confirmed post is returned to the caller as the activity result.
 */
package com.telnonor.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.PhotoAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.bitmap.BitmapUtil;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PublishRevelationActivity extends BaseImageFetcherActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int SHOW_DIALOG_PICK_TYPE = 2;

	private Button mBtnPost;
	private EditText mRevelatoionView;
	private RevelationCircleDto mCircle;
	private CheckBox mAnonymousView;
	/**
	 * Built fresh on each post press; the upload chain reads it in its last success callback, so
	 * it must be set before uploadImage starts.
	 */
	private RevelationDto mPublishRevelation = null;
	private GridView mPhotoGrid;
	private PhotoAdapter mAdapter;
	
	private int photoCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 相机或裁剪返回前页面可能已重建，取回其输出文件和已选的图片
		if (savedInstanceState != null) {
			mTempPhoto = (File) savedInstanceState.getSerializable("mTempPhoto");
		}
		// Without a circle there is nothing to post to, so the screen closes before any view is
		// set up; the view fields stay null, which finish() checks for.
		mCircle = getIntent().getParcelableExtra("circle");
		if (mCircle == null) {
			Toast.makeText(this, "无法获取圈子数据", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			setContentView(R.layout.activity_publish_revelatoin);
			mRevelatoionView = (EditText) getViewById(R.id.et_revelation_content);
			mRevelatoionView.addTextChangedListener(this);
			mAnonymousView = (CheckBox) getViewById(R.id.cb_anonymous);
			mPhotoGrid = (GridView) getViewById(R.id.gv_photo);
			mAdapter = new PhotoAdapter(this, true);
			mPhotoGrid.setAdapter(mAdapter);
			if (savedInstanceState != null) {
				// Restores the list stored under "photos" in onSaveInstanceState.
				mAdapter.setPhotos((ArrayList<PhotoDto>) savedInstanceState.getSerializable("photos"));
			}
			mBtnPost = (Button) getViewById(R.id.btn_post);
			
			DisplayMetrics displayMetrics = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			// Screen size is the target size given to BitmapUtil.getCompImage when each picture is
			// compressed for upload.
			mScreenWidth = displayMetrics.widthPixels;
			mScreenHeight = displayMetrics.heightPixels;
		}
	}

	/**
	 * Bucket name and content type are sent with every upload call.
	 */
	String bucketName = "use-baoliao";
	String contentType = "image/jpeg";
	/**
	 * Copy of the photo list taken in publish, attached to the DTO only after the server confirms.
	 */
	private List<PhotoDto> mPhotos = new ArrayList<PhotoDto>();
	private int mScreenWidth;
	private int mScreenHeight;
	
	/**
	 * Uploads the picture at index and, on success, recurses with index + 1 from the callback, so
	 * uploads run strictly in order. With three photos, indexes 0, 1 and 2 upload in turn and
	 * publish runs from the third success. An empty list or an out-of-range index returns without
	 * doing anything.
	 */
	private void uploadImage(final List<PhotoDto> l,final int index){
		if(l == null || l.size() <= 0){
			return;
		}
		if(l.size()<=index || index<0){
			return;
		}
		// Name combines the user id and a timestamp, so each upload gets its own name.
		String fileName = "baoliao_"+mMyUid+"_"+Util.getTimestamp()+".jpg";
		PhotoDto d = l.get(index);
		if(d != null){
			String url = d.getUrl();
			if(!TextUtils.isEmpty(url)){
				try{
					// Entries hold a URI string (a file: URI from the camera, or whatever the
					// album picker returned), so it is resolved to a disk path first.
					Uri uri = Uri.parse(url);
					String realFilePath = getRealFilePath(this, uri);
					if(!TextUtils.isEmpty(realFilePath)){
						// Stream of a compressed copy scaled to the screen size; it is closed in
						// both callbacks.
						InputStream instream = BitmapUtil.getCompImage(realFilePath, mScreenWidth, mScreenHeight);
						SbdClient.upload(PublishRevelationActivity.this, mMyUid, bucketName, fileName, instream, contentType, 
								new HttpResponseHandler<UploadFileResponseDto>() {
									@Override
									public void onSuccess(UploadFileResponseDto result) {
										PhotoDto d = new PhotoDto();
										d.setUrl(result.getUrl());
										// Modifies the passed list in place with a new PhotoDto
										// holding only the remote URL, so after the last step the
										// list holds remote URLs instead of local ones.
										l.set(index, d);
										Util.closeCloseable(instream);
										// The last entry has been uploaded, so the list now goes
										// into the post.
										if(index >= l.size()-1){
											mPublishRevelation.setPhotos(l);
											publish(mPublishRevelation, l);
										}else{
											uploadImage(l,index+1);
										}
									}
									@Override
									public void onFailure(int statusCode, String errorMsg) {
										// UI work is posted with runOnUiThread because this chain
										// runs from the executor task and from network callbacks.
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												Toast.makeText(PublishRevelationActivity.this, "发布失败，请稍后再试！", Toast.LENGTH_SHORT).show();
												dismissSpinningPopupWindow();
											}
										});
										Util.closeCloseable(instream);
									}
									});
					}
				}catch(Exception e){
					// Any exception while parsing, resolving or compressing ends the chain with
					// the same failure toast and hides the spinner.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(PublishRevelationActivity.this, "发布失败，请稍后再试！", Toast.LENGTH_SHORT).show();
							dismissSpinningPopupWindow();
						}
					});
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post:
			
			// 发送到服务器
			String content = mRevelatoionView.getText().toString();
			// Empty text does nothing; onTextChanged also keeps the button disabled while the
			// field is empty.
			if (!TextUtils.isEmpty(content)) {
				NetworkState state = NetworkStateManager.getNetworkState();
				if (NetworkState.UNAVAILABLE.equals(state)) {
					Toast.makeText(this, "无网络可用，请检查网络!", Toast.LENGTH_SHORT).show();
				} else {
					boolean isAnonymous = mAnonymousView.isChecked();
					
					photoCount = 0; 
					
					mPublishRevelation = new RevelationDto();
					mPublishRevelation.setIsanonymous(isAnonymous?1:0);
					mPublishRevelation.setContent(content);
					mPublishRevelation.setCirleid(mCircle.getId());
					mPublishRevelation.setNickname(mUser.getNickname());
					// Local device time, formatted to the second.
					SimpleDateFormat sdf  =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					mPublishRevelation.setTime(sdf.format(new Date()));
					
					showSpinningPopupWindow("正在发布爆料，请稍候...");
					AppUtils.hideInputMethod(mRevelatoionView);
					// With no photos, publish runs directly here with a null list.
					final List<PhotoDto> dtos = mAdapter.getPhotos();
					if(dtos != null && dtos.size() >0 ){
						TaskExecutor.executeTask(new Runnable(){
							@Override
							public void run() {
								uploadImage(dtos,0);
							}
						});
					}else{
						publish(mPublishRevelation,null);
					}
				}
			}
			break;
		case R.id.btn_camera:
			AppUtils.hideInputMethod(v);
			// Six-picture limit; the picker is also told how many slots remain.
			if(mAdapter.getCount() < 6){
				showDialog(SHOW_DIALOG_PICK_TYPE);
			}else{
				Toast.makeText(this, "最多只能上传6张图片", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Copies the list into mPhotos before sending, so the success handler can attach it; a null
	 * list leaves mPhotos empty. Only a response with code "00" counts as success. Any other
	 * response, and any failure, just hides the spinner.
	 */
	private void publish(final RevelationDto dto,List<PhotoDto> list){
		mPhotos.clear();
		if(list != null){
			mPhotos.addAll(list);
		}
		SbdClient.addRevelation(PublishRevelationActivity.this, mMyUid, dto, new HttpResponseHandler<ResultDto>() {
			@Override
			public void onSuccess(final ResultDto result) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						dismissSpinningPopupWindow();
						if (result != null && "00".equals(result.getCode())) {
							Toast.makeText(PublishRevelationActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
							mRevelatoionView.setText("");
							mAdapter.clear();
							Intent intent = new Intent();
							// The DTO gets the photo list and the server id, is added to the
							// application's own list, and is returned under "revelation".
							dto.setPhotos(mPhotos);
							dto.setId(result.getId());
							SBDApplication.getInstance().addMyRevalation(dto);
							intent.putExtra("revelation", dto);
							setResult(Activity.RESULT_OK, intent);
							// The text field was cleared just above, so the discard confirmation
							// in finish() is skipped and the screen closes directly.
							finish();
						}
					}
				});
				super.onSuccess(result);
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						dismissSpinningPopupWindow();
					}
				});
				super.onFailure(statusCode, errorMsg);
			}
			
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the post button enabled only while there is text.
		mBtnPost.setEnabled(mRevelatoionView.getText().length() > 0);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	
	/**
	 * Camera output file; saved in onSaveInstanceState, so it still points to the right file if
	 * the screen is recreated while the camera is open.
	 */
	private File mTempPhoto;
	
	@Override
	public Dialog onCreateDialog(int id) {
		if (SHOW_DIALOG_PICK_TYPE == id) {
			AlertDialog.Builder pickTypeDialog = new android.app.AlertDialog.Builder(this);
			pickTypeDialog.setItems(new CharSequence[]{"拍照","手机图片"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){

						// Timestamped name under the app's files directory; any existing file is
						// deleted and an empty one created before the camera writes into it.
						mTempPhoto = new File(SBDApplication.getInstance().getMyFilesDir("take_photo/tmpstore/"),
								System.currentTimeMillis() + ".jpg");
						L.d("@@@@@ mTempPhoto " + mTempPhoto);
                        if (mTempPhoto.exists()) {
                                mTempPhoto.delete();
                        }
                       try {
							mTempPhoto.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
                        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to this file, and the result branch
                        // reads it from mTempPhoto rather than from the returned intent.
                        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhoto));
                        startActivityForResult(cameraintent, REQUEST_CODE_TAKE_PHOTO);
					}else if(which == 1){
						// The picker gets the remaining slots (with 2 pictures attached it may add
						// 4) and the current list; its result replaces the adapter's list rather
						// than adding to it.
						Intent intent = new Intent(PublishRevelationActivity.this, ChooseAlbumActivity.class);
						 //最多只能选择6个图片
						intent.putExtra("photo_count", mAdapter != null?6-mAdapter.getCount():6);
						if(mAdapter != null && mAdapter.getPhotos() != null){
							//已经选择过的图片列表
							intent.putExtra("photo_list",(ArrayList<PhotoDto>)mAdapter.getPhotos());
						}
						startActivityForResult(intent, REQUEST_CODE_PICK_PIC);
					}
				}
			});
			return pickTypeDialog.create();

		}

		return null;
	}
	
	/**
	 * Request codes that onActivityResult uses to tell the picker, camera and crop results apart.
	 */
	private static final int REQUEST_CODE_PICK_PIC = 200;
	private static final int REQUEST_CODE_TAKE_PHOTO = 201;
	private static final int REQUEST_CODE_CUT_PHOTO = 202;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mTempPhoto", mTempPhoto);
		outState.putSerializable("photos", (ArrayList<PhotoDto>) mAdapter.getPhotos());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode == RESULT_OK){
			 if(requestCode == REQUEST_CODE_PICK_PIC){
				 
				 /**
				  * 选择图库ok
				  */						
				 if (data != null) {
					 ArrayList<PhotoDto> l = (ArrayList<PhotoDto>)data.getSerializableExtra("photos");
					  if(l != null){
						  // Replaces the whole list with the picker's result, which started from
						  // the photo_list it was given.
						  mAdapter.setPhotos(l);
					  }
				}
			 }else if(requestCode == REQUEST_CODE_TAKE_PHOTO){
				  /*拍照后的回调*/
				 Uri fromFile = Uri.fromFile(mTempPhoto);
					// Adds the camera picture as a file: URI entry, which uploadImage later
					// resolves back to a path.
					PhotoDto dto = new PhotoDto();
					dto.setUrl(fromFile.toString());
					mAdapter.addPhotoDto(dto);
			 }else if(requestCode == REQUEST_CODE_CUT_PHOTO){
				 L.d("@@@@@@@@@ onActivityResult REQUEST_CODE_CUT_PHOTO");
				 float density = this.getResources().getDisplayMetrics().density;
				 // Size is 510 by 680 scaled by density / 2: density 2.0 gives 510x680, density
				 // 3.0 gives 765x1020.
				 int reqWidth = (int)( 510*density/ 2);
				 int reqHeight = (int)(680*density/2);
					BitmapUtil.decodeSampledBitmapFromFileName(mTempPhoto.getAbsolutePath(), reqWidth, reqHeight);
			 }
		 }
	}

	@Override
	public void finish() {
		// Asks for confirmation only when the trimmed text is non-empty; whitespace-only text
		// closes at once. Both paths use finishNoAnim with the same slide-out transition.
		if (mRevelatoionView != null && !TextUtils.isEmpty(mRevelatoionView.getText().toString().trim())) {
			new AlertDialog.Builder(this).setTitle("是否放弃编辑").setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PublishRevelationActivity.this.finishNoAnim();
					overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
				}
			}).show();
		} else {
			finishNoAnim();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
		}
	}
	

	/**
	 * 根据Uri获取图库、相册图片的文件路径
	 * 
	 * @param context
	 * @param uri
	 * @return 文件路径，无法获取时为null
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		// A URI without a scheme is treated as a plain path.
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// For content URIs, reads the DATA column of the first row. An empty cursor, a missing
			// column or any other scheme leaves data null.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}
	
}
