/*
 * Drives a Gallery of background pages, each showing a grid of nine checkable cells; the caller
 * reads back the page and the cell the user picked. mData holds one drawable id per page, and id 0
 * marks a page that shows a bitmap given to addBitmap. Clicking a cell checks it and unchecks the
 * other eight on the currently selected page. That fires onCheckedChanged, which records the
 * cell's tag as mCheckedIndex and enables the activity's done button. Moving to another page
 * clears every visible grid, resets the index to 0 and disables the button again.
 */
package com.telnonor.client.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.telnonor.client.R;
import com.telnonor.client.activity.StoreSecretActivity;
import com.telnonor.client.log.L;
import com.telnonor.client.widget.CheckableImageView;

import java.util.ArrayList;
import java.util.List;

public class StoreSecretGalleryAdapter extends BaseAdapter implements CheckableImageView.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Gallery mGallery;
    private StoreSecretActivity mContext;
    /**
     * 0 means no cell is checked; 1 to 9 match the tags set on the nine cells in getView.
     */
    private int mCheckedIndex = 0;
    /**
     * Holds the bitmap shown on the id-0 page; addBitmap recycles the bitmap it held before when
     * it receives a different one.
     */
    private BitmapDrawable photo;
    /**
     * Drawable ids, one per gallery page; the value 0 stands for the photo page rather than a
     * resource.
     */
    private List<Integer> mData = new ArrayList<Integer>();

    public StoreSecretGalleryAdapter(Gallery gallery, StoreSecretActivity ctx) {
        mGallery = gallery;
        // Registering here lets a page change reset the checked cell through onItemSelected.
        mGallery.setOnItemSelectedListener(this);
        mContext = ctx;
        mData.add(R.drawable.store_bg_defualt1);
        mData.add(R.drawable.store_bg_defualt2);
        mData.add(R.drawable.store_bg_defualt3);
        mData.add(R.drawable.store_bg_defualt4);
        mData.add(R.drawable.store_bg_defualt5);
        mData.add(R.drawable.store_bg_defualt6);
        mData.add(R.drawable.store_bg_defualt7);
        mData.add(R.drawable.store_bg_defualt8);
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /**
     * Maps the gallery's selected position to its entry in mData, so it returns 0 when the photo
     * page is selected.
     */
    public int getSelectImageId() {
        int pos = mGallery.getSelectedItemPosition();
        return mData.get(pos);
    }

    public boolean isSelectAddBitmap() {
        return getSelectImageId() == 0;
    }

    /**
     * The first call grows mData from 8 to 9 entries by putting a 0 at the front; later calls find
     * 9 entries, so only one photo page is ever added. The adapter is not notified here, so the
     * gallery does not pick up the new page by itself.
     */
    public void addBitmap(Bitmap bitmap) {
        // 第一次directly add item
        if (mData.size() == 8) {
            // Inserting at index 0 shifts every default background one place right;
            // store_bg_defualt1 moves from index 0 to index 1.
            mData.add(0, 0);
        }

        // for album can se the same picture, so just return.
        if (photo != null) {
            // Compared by reference: passing the same Bitmap object again keeps the current
            // drawable and skips the recycle below, which would otherwise destroy the bitmap about
            // to be shown.
            if (bitmap == photo.getBitmap())
                return;
        }
        // for camera take the same picture if not record to recycle
        if (photo != null) {
            // A different bitmap replaces the old one, so the old pixels are freed first unless
            // they are already gone.
            if (photo.getBitmap() != null && !photo.getBitmap().isRecycled()) {
                photo.getBitmap().recycle();
            }
        }
        photo = new BitmapDrawable(mContext.getResources(), bitmap);
    }

    public BitmapDrawable getBitmapDrawable() {
        return photo;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the page's drawable id, or 0 for the photo page.
        return mData.get(position);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        ViewHolder holder;
        // Each page view is inflated once and keeps its holder in its tag; onClick and
        // onItemSelected later read that same tag to reach the nine cells.
        if (contentView == null) {
            contentView = mContext.getLayoutInflater().inflate(R.layout.select_store_pic_gridlayout, null);
            holder = new ViewHolder();

            holder.v1 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_1);
            holder.v2 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_2);
            holder.v3 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_3);
            holder.v4 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_4);
            holder.v5 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_5);
            holder.v6 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_6);
            holder.v7 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_7);
            holder.v8 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_8);
            holder.v9 = (CheckableImageView) contentView.findViewById(R.id.select_store_position_9);

            holder.v1.setOnCheckedChangeListener(this);
            holder.v2.setOnCheckedChangeListener(this);
            holder.v3.setOnCheckedChangeListener(this);
            holder.v4.setOnCheckedChangeListener(this);
            holder.v5.setOnCheckedChangeListener(this);
            holder.v6.setOnCheckedChangeListener(this);
            holder.v7.setOnCheckedChangeListener(this);
            holder.v8.setOnCheckedChangeListener(this);
            holder.v9.setOnCheckedChangeListener(this);

            holder.v1.setOnClickListener(this);
            holder.v2.setOnClickListener(this);
            holder.v3.setOnClickListener(this);
            holder.v4.setOnClickListener(this);
            holder.v5.setOnClickListener(this);
            holder.v6.setOnClickListener(this);
            holder.v7.setOnClickListener(this);
            holder.v8.setOnClickListener(this);
            holder.v9.setOnClickListener(this);

            // These tags are what onCheckedChanged copies into mCheckedIndex, so cell k stands for
            // index k.
            holder.v1.setTag(1);
            holder.v2.setTag(2);
            holder.v3.setTag(3);
            holder.v4.setTag(4);
            holder.v5.setTag(5);
            holder.v6.setTag(6);
            holder.v7.setTag(7);
            holder.v8.setTag(8);
            holder.v9.setTag(9);

            contentView.setTag(holder);

        } else {

            holder = (ViewHolder) contentView.getTag();
        }
        // restore check state without notifying the listener
        holder.v1.setCheckedNotNotify(mCheckedIndex == 1);
        holder.v2.setCheckedNotNotify(mCheckedIndex == 2);
        holder.v3.setCheckedNotNotify(mCheckedIndex == 3);
        holder.v4.setCheckedNotNotify(mCheckedIndex == 4);
        holder.v5.setCheckedNotNotify(mCheckedIndex == 5);
        holder.v6.setCheckedNotNotify(mCheckedIndex == 6);
        holder.v7.setCheckedNotNotify(mCheckedIndex == 7);
        holder.v8.setCheckedNotNotify(mCheckedIndex == 8);
        holder.v9.setCheckedNotNotify(mCheckedIndex == 9);

        // Id 0 shows the user's bitmap while it is still usable. Otherwise it falls back to
        // mData.get(1), which after the insertion in addBitmap is the first default background.
        int id = mData.get(position);
        if (id == 0) {
            // set bitmap
            if (photo != null && photo.getBitmap() != null && !photo.getBitmap().isRecycled()) {
                contentView.setBackgroundDrawable(photo);
            } else {
                // 第一次使用，置一个默认值
                contentView.setBackgroundResource(mData.get(1));
            }
        } else {
            // set resource
            contentView.setBackgroundResource(id);
        }
        return contentView;
    }

    @Override
    public void onCheckedChanged(CheckableImageView view, boolean isChecked) {
        if (isChecked) {
            // Only a cell becoming checked changes the index; a cell becoming unchecked leaves the
            // last checked value in place.
            mCheckedIndex = (Integer) view.getTag();
            mContext.updateDoneBtnEnable(true);
        }
        L.d("@@@ onCheckedChanged mCheckedIndex " + mCheckedIndex);
    }

    @Override
    public void onClick(View v) {
        // Works on the gallery's selected page, not the view the clicked cell belongs to. The
        // clicked cell is checked and the others unchecked with the listener notified, so
        // onCheckedChanged records the new index.
        View s = mGallery.getSelectedView();
        ViewHolder holder = (ViewHolder) s.getTag();

        holder.v1.setChecked(v == holder.v1);
        holder.v2.setChecked(v == holder.v2);
        holder.v3.setChecked(v == holder.v3);
        holder.v4.setChecked(v == holder.v4);
        holder.v5.setChecked(v == holder.v5);
        holder.v6.setChecked(v == holder.v6);
        holder.v7.setChecked(v == holder.v7);
        holder.v8.setChecked(v == holder.v8);
        holder.v9.setChecked(v == holder.v9);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // when item is selected
        L.d("@@@ onItemSelected " + position);
        // Only the children the gallery currently has attached are reset; a view inflated later
        // takes its check state from mCheckedIndex in getView.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = parent.getChildAt(i);
            Object tag = v.getTag();
            if (tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                resetCheckState(holder);
            }
        }
        // Reset after the loop, so a page bound afterwards shows no cell checked.
        mCheckedIndex = 0;
        L.d("@@@ onItemSelected mCheckedIndex " + mCheckedIndex);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // ignore
    }

    /**
     * Clears all nine cells without notifying the listener, and disables the done button once per
     * holder it is called with.
     */
    private void resetCheckState(ViewHolder holder) {
        holder.v1.setCheckedNotNotify(false);
        holder.v2.setCheckedNotNotify(false);
        holder.v3.setCheckedNotNotify(false);
        holder.v4.setCheckedNotNotify(false);
        holder.v5.setCheckedNotNotify(false);
        holder.v6.setCheckedNotNotify(false);
        holder.v7.setCheckedNotNotify(false);
        holder.v8.setCheckedNotNotify(false);
        holder.v9.setCheckedNotNotify(false);
        mContext.updateDoneBtnEnable(false);
    }

    /**
     * Holds the nine grid cells, v1 to v9, found by ids select_store_position_1 to
     * select_store_position_9.
     */
    class ViewHolder {
        CheckableImageView v1;
        CheckableImageView v2;
        CheckableImageView v3;
        CheckableImageView v4;
        CheckableImageView v5;
        CheckableImageView v6;
        CheckableImageView v7;
        CheckableImageView v8;
        CheckableImageView v9;
    }

}
