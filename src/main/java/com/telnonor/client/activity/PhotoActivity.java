package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.tools.AppUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoActivity extends BaseActionBarActivity{
	private ViewPager mViewPager;
	private ArrayList<PhotoDto> mList;

	private int mPos = 0;
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mList = (ArrayList<PhotoDto>) intent.getSerializableExtra("photos");
		mPos = intent.getIntExtra("pos", 0);
		setContentView(R.layout.activity_photo);
		getSupportActionBar().hide();
		mViewPager = (ViewPager) getViewById(R.id.vp_photo);
		mViewPager.setAdapter(new SamplePagerAdapter(mList));
		mViewPager.setCurrentItem(mPos);
	}
	
	static class SamplePagerAdapter extends PagerAdapter{
		private ArrayList<PhotoDto> mPhotos;
		private DisplayImageOptions mOptions;
		
		public SamplePagerAdapter(ArrayList<PhotoDto> photos) {
			mPhotos = photos;
			mOptions = AppUtils.getPhotoOptions();
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setScale(1.0f);
			photoView.setMinimumScale(1.0f);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mPhotos.get(position).getUrl(), photoView, mOptions);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
