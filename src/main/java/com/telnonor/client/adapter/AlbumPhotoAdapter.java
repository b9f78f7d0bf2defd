/*
 * Backs a photo-picking grid for one album, where each cell shows a thumbnail with a check box.
 * Checking boxes builds two selections: the PhotoInfo objects in mSelectPhotos and url-only
 * PhotoDto copies in mPrePhoto. mPrePhoto may start from a list passed in, so earlier picks show
 * as checked. A photo counts as chosen when contains finds a PhotoDto holding its path as url.
 * Checking stops once mPrePhoto already holds six entries, and each accepted change goes to
 * mListener when it is not null.
 */
package com.telnonor.client.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.album.model.PhotoInfo;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumPhotoAdapter extends BaseAdapter {

	private Context mContext;
	private List<PhotoInfo> mPhotos;
	private ArrayList<PhotoInfo> mSelectPhotos = new ArrayList<PhotoInfo>();
	/**
	 * When a non-null list is passed in, the adapter keeps that same list object, so adds and
	 * removes here also change the caller's list.
	 */
	private ArrayList<PhotoDto> mPrePhoto = new ArrayList<PhotoDto>();

	DisplayImageOptions options;
	private OnChoosePhotoListener mListener;

	private int mMaxCount = 6;

	public AlbumPhotoAdapter(Context context, List<PhotoInfo> photos,int maxCount, ArrayList<PhotoDto> prePhoto) {
		mContext = context;
		mPhotos = photos;
		if(prePhoto!=null){
			mPrePhoto = prePhoto;
		}
		options = AppUtils.getPhotoOptions();
		mMaxCount = maxCount;
	}
	
	/**
	 * Also records a match in mSelectPhotos, so getView restores earlier picks into the selection
	 * as their cells are first bound.
	 */
	private boolean isSelected(PhotoInfo info){
		boolean result;
		if(info ==null||TextUtils.isEmpty(info.getPath_file())){
			result =false;
		}else{
			PhotoDto p = new PhotoDto();
			p.setUrl(info.getPath_file());
			result = mPrePhoto.contains(p);
			if(result){
				mSelectPhotos.add(info);
			}
		}
		return result;
	}
	
	/**
	 * Add and remove both key on the path alone: they build a new url-only PhotoDto and compare it
	 * with the list by equality, and add skips duplicates.
	 */
	private void addPhotoInfo(PhotoInfo info){
		if(info !=null&&!TextUtils.isEmpty(info.getPath_file())){
			PhotoDto p = new PhotoDto();
			p.setUrl(info.getPath_file());
			if(!mPrePhoto.contains(p)){
				mPrePhoto.add(p);
			}
		}
	}
	
	private void removePhotoInfo(PhotoInfo info){
		if(info !=null&&!TextUtils.isEmpty(info.getPath_file())){
			PhotoDto p = new PhotoDto();
			p.setUrl(info.getPath_file());
			if(mPrePhoto.contains(p)){
				mPrePhoto.remove(p);
			}
		}
	}

	@Override
	public int getCount() {
		return mPhotos == null ? 0 : mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = ViewHolder.get(mContext, convertView, parent,
				R.layout.album_photo_item_layout, position);
		final PhotoInfo info = mPhotos.get(position);
		if (info != null) {
			// Only unchosen photos are looked up in mPrePhoto; a photo already flagged chosen
			// keeps its flag without another lookup.
			if(!info.isChoose()){
				info.setChoose(isSelected(info));
			}
			// The recycled cell's listener belongs to its old photo: drop it before setting the state.
			holder.setOnCheckedChangeListener(R.id.cb_check, null);
			holder.setChecked(R.id.cb_check, info.isChoose());
			ImageLoader.getInstance().displayImage(info.getPath_file(),
					(ImageView) holder.getView(R.id.iv_pic), options);
		}
		
		holder.setOnCheckedChangeListener(R.id.cb_check, new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// The cap counts mPrePhoto, which includes entries passed in. With six
					// preselected urls, no further box can be checked, and the box is set back to
					// unchecked.
					if(mPrePhoto.size()>=6){
						Toast.makeText(mContext, "最多能提交6张图片", Toast.LENGTH_SHORT).show();
						info.setChoose(false);
						holder.setChecked(R.id.cb_check, false);
						return;
					}else{
						addPhotoInfo(info);
						if(!mSelectPhotos.contains(info)){
							mSelectPhotos.add(info);
						}
					}
				}else{
					removePhotoInfo(info);
					if(mSelectPhotos.contains(info)){
						mSelectPhotos.remove(info);
					}
				}
				info.setChoose(isChecked);
				if(mListener !=null){
					mListener.onChoosePhoto(info, isChecked);
				}
				
			}
		});
		View view = holder.getConvertView();
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the cell flips the photo's flag and the check box together.
				// The selection lists are changed only by the box's checked-change listener and by
				// isSelected.
				info.setChoose(!info.isChoose());
				holder.setChecked(R.id.cb_check, info.isChoose());
			}
		});
		return view;
	}
	
	/**
	 * Both getters return the adapter's own lists, not copies.
	 */
	public ArrayList<PhotoInfo> getSelectPhotos(){
		return mSelectPhotos;
	}
	
	public ArrayList<PhotoDto> getSelectPhotoDtos(){
		return mPrePhoto;
	}
	
	
	public interface OnChoosePhotoListener {
        public void onChoosePhoto(PhotoInfo info,boolean isSelected);
    }

}
