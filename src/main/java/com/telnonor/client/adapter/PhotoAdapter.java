/*
 * Shows photos loaded by URL through Universal Image Loader, with an optional delete button on
 * each cell. The adapter owns a mutable list that addPhotoDto, setPhotos, clear and the delete
 * button change in place, each followed by a redraw; getPhotos hands out that same list.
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
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
    private static final int MAX_PHOTO_COUNT = 6;
    private Context mContext;
    private List<PhotoDto> mList;
    private boolean isShowDel = false;
    DisplayImageOptions options;

    public PhotoAdapter(Context context, List<PhotoDto> list) {
        this.mContext = context;
        this.mList = list;
        init();
    }

    public PhotoAdapter(Context mContext, boolean showDel) {
        this.mContext = mContext;
        mList = new ArrayList<PhotoDto>();
        this.isShowDel = showDel;
        init();
    }

    private void init() {
        options = AppUtils.getPhotoOptions();
    }

    @Override
    public int getCount() {
        // The list passed to the first constructor may be null, which counts as empty here.
        return mList == null ? 0 : mList.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, R.layout.photo_layout, position);
        if (isShowDel) {
            // The listener captures this binding's position and is set again on every getView, so
            // it removes the item the cell currently shows.
            holder.setVisibility(R.id.btn_delete, View.VISIBLE).setOnClick(R.id.btn_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mList.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
        ImageView pic = holder.getView(R.id.iv_pic);
        // The placeholder goes in first, so a recycled cell doesn't keep showing its old photo
        // while the new one loads.
        pic.setImageResource(R.drawable.action_bar_logo);
        ImageLoader.getInstance().displayImage(mList.get(position).getUrl(), pic, options);
        return holder.getConvertView();
    }

    public void addPhotoDto(PhotoDto dto) {
        // Ignores null, any photo beyond six and any photo already present by equals; for example,
        // with six photos held the call does nothing.
        if (dto != null && mList.size() < MAX_PHOTO_COUNT && !mList.contains(dto)) {
            mList.add(dto);
            notifyDataSetChanged();
        }
    }

    public void setPhotos(List<PhotoDto> list) {
        // Copies into the existing list, so a list passed to the first constructor is changed as
        // well.
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changing it directly skips notifyDataSetChanged.
     */
    public List<PhotoDto> getPhotos() {
        return mList;
    }


}
