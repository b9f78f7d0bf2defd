package com.telnonor.client.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 网络图片加载 后台下载、解码(不超过imageSize x imageSize)，内存和磁盘缓存
 * 由Universal Image Loader完成，使用前ImageLoader须已初始化(SBDApplication.initImageLoader)
 */
public class ImageFetcher {

	private final ImageSize mImageSize;
	private int mLoadingImage;
	private DisplayImageOptions mOptions;

	public ImageFetcher(Context context, int imageSize) {
		mImageSize = new ImageSize(imageSize, imageSize);
	}

	/** 加载中、无地址或加载失败时显示的图片 */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
		mOptions = null;
	}

	/** 在主线程调用 */
	public void loadImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), getOptions(), mImageSize, null, null);
	}

	private DisplayImageOptions getOptions() {
		if (mOptions == null) {
			mOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(mLoadingImage)
					.showImageForEmptyUri(mLoadingImage)
					.showImageOnFail(mLoadingImage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		return mOptions;
	}
}
