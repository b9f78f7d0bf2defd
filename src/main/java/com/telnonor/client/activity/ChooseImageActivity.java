/*
 * Shows the photos of one album in a grid and returns the user's picks to the caller. onCreate
 * reads the album, the selection limit and any earlier picks from the Intent, and gives them to
 * AlbumPhotoAdapter. A commit button in the action bar calls onClick, which reads the selection
 * back from the adapter and finishes with it.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.AlbumPhotoAdapter;
import com.telnonor.client.album.model.AlbumInfo;
import com.telnonor.client.album.model.PhotoInfo;
import com.telnonor.client.interfaces.dtos.PhotoDto;

import java.util.ArrayList;

/*******************************************************************************
 * <p>
 * 选择发布照片页面
 * <p/>
 ******************************************************************************/
public class ChooseImageActivity extends BaseActionBarActivity implements View.OnClickListener {

	private AlbumInfo mAlbumInfo;

	private GridView mImageGridView;

	AlbumPhotoAdapter mAdapter;

    /**
     * Photos picked earlier, passed to the adapter so they can start out selected. It is null when
     * the Intent has no "photo_list" extra.
     */
    private ArrayList<PhotoDto> mSelectedPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mAlbumInfo = (AlbumInfo) intent.getSerializableExtra("album");
		// If the caller passes no limit, up to 6 photos may be chosen.
		int photoCount = intent.getIntExtra("photo_count", 6);
        mSelectedPhoto = (ArrayList<PhotoDto>) intent.getSerializableExtra("photo_list");
		setContentView(R.layout.activity_choose_image);
		mImageGridView = (GridView) getViewById(R.id.gv_image);

		View view = LayoutInflater.from(this).inflate(R.layout.abc_commit, null);
		ActionBar.LayoutParams alp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		alp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		getSupportActionBar().setCustomView(view, alp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		view.findViewById(R.id.btn_commmit).setOnClickListener(this);

		// The "album" extra is required: if it is missing, mAlbumInfo is null and getList() throws
		// here.
		mAdapter = new AlbumPhotoAdapter(this, mAlbumInfo.getList(), photoCount, mSelectedPhoto);
        mImageGridView.setAdapter(mAdapter);
	}

	/**
	 * Only the commit button is registered with this listener, so every click is a commit attempt.
	 */
	@Override
	public void onClick(View v) {
		ArrayList<PhotoInfo> list = mAdapter.getSelectPhotos();
		// An empty selection keeps the screen open with a toast. Otherwise the picks are sent back
		// as PhotoDto objects under "photos" with RESULT_OK.
		if (list == null || list.size() == 0) {
			Toast.makeText(this, "您还未选择图片!", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("photos", mAdapter.getSelectPhotoDtos());
			setResult(RESULT_OK, intent);

			finishNoAnim();
		}
	}
}
