package com.telnonor.client.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.AlbumAdapter;
import com.telnonor.client.album.model.AlbumInfo;
import com.telnonor.client.album.model.PhotoInfo;
import com.telnonor.client.lib.task.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/*******************************************************************************
 * <p>
 * 选择相册页面：列出手机图片所在的相册，选中后进入{@code ChooseImageActivity}选图，
 * 选图结果"photos"原样返回给调用方
 * <p/>
 ******************************************************************************/
public class ChooseAlbumActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

	private static final int REQUEST_CODE_CHOOSE_IMAGE = 100;

	private GridView mAlbumGridView;

	private List<AlbumInfo> mAlbums = new ArrayList<AlbumInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_album);
		mAlbumGridView = (GridView) getViewById(R.id.gv_album);
		mAlbumGridView.setOnItemClickListener(this);

		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				final List<AlbumInfo> albums = loadAlbums();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAlbums = albums;
						mAlbumGridView.setAdapter(new AlbumAdapter(ChooseAlbumActivity.this, mAlbums));
					}
				});
			}
		});
	}

	/**
	 * 按文件夹归组手机里的图片，新图在前；相册封面为其最新一张
	 */
	private List<AlbumInfo> loadAlbums() {
		LinkedHashMap<String, AlbumInfo> map = new LinkedHashMap<String, AlbumInfo>();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// UIL 只认 file:// 形式的地址
				String path = "file://" + cursor.getString(0);
				String name = cursor.getString(1);
				AlbumInfo album = map.get(name);
				if (album == null) {
					album = new AlbumInfo();
					album.setName_album(name);
					album.setPath_file(path);
					album.setList(new ArrayList<PhotoInfo>());
					map.put(name, album);
				}
				PhotoInfo photo = new PhotoInfo();
				photo.setPath_file(path);
				album.getList().add(photo);
			}
			cursor.close();
		}
		return new ArrayList<AlbumInfo>(map.values());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ChooseImageActivity.class);
		intent.putExtra("album", mAlbums.get(position));
		intent.putExtra("photo_count", getIntent().getIntExtra("photo_count", 6));
		intent.putExtra("photo_list", getIntent().getSerializableExtra("photo_list"));
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CHOOSE_IMAGE && resultCode == RESULT_OK) {
			// 选图结果"photos"原样交回发布页面
			setResult(RESULT_OK, data);
			finishNoAnim();
		}
	}
}
