/*
 * Lists photo albums, each row showing the album's cover image through the image loader and its
 * name followed by its photo count in parentheses. A null album list is treated as empty.
 */
package com.telnonor.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.album.model.AlbumInfo;
import com.telnonor.client.album.model.PhotoInfo;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.widget.ViewHolder;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

	private Context mContext;
	private List<AlbumInfo> albums;
	DisplayImageOptions options;

	public AlbumAdapter(Context context, List<AlbumInfo> list) {
		mContext = context;
		albums = list;
		options = AppUtils.getPhotoOptions();
	}

	@Override
	public int getCount() {
		// getCount and getItem guard against a null list, but getView indexes the list directly
		// and relies on the list view asking only for positions below getCount.
		return albums == null ? 0 : albums.size();
	}

	@Override
	public AlbumInfo getItem(int position) {
		return albums == null ? null : albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent,
				R.layout.album_item_layout, position);
		AlbumInfo album = albums.get(position);
		if (album != null) {
			ImageLoader.getInstance().displayImage(album.getPath_file(),
					(ImageView) holder.getView(R.id.iv_album_icon), options);
			List<PhotoInfo> list = album.getList();
			// The label is the name followed by the count, e.g. an album named Camera holding 12
			// photos reads Camera(12). A null photo list counts as 0.
			holder.setText(
					R.id.tv_album_name,
					String.format("%s(%d)", album.getName_album(),
							(list == null ? 0 : list.size())));
		}

		return holder.getConvertView();
	}
}
