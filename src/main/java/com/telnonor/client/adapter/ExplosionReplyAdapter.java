/*
 * Backs a paged ListView of replies to one explosion; the list is the pull-to-refresh frame's
 * content view. refresh empties the rows and calls loadReply for page 1, and scrolling to near the
 * end calls loadReply for mPage. Each request captures the page it asked for, and its result is
 * applied on the UI thread only if mPage still matches, so after a refresh, replies to older
 * requests are dropped. Applying a page advances mPage and clears isLoading.
 */
package com.telnonor.client.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.telnonor.client.R;
import com.telnonor.client.bitmap.RecyclingImageView;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ExplosionReplyDto;
import com.telnonor.client.interfaces.dtos.PageExplosionReplyDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.ViewHolder;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ExplosionReplyAdapter extends BaseAdapter implements
		OnScrollListener {

	private static final int PAGE_SIZE = 20;

	private LayoutInflater mInflater;

	private Context mContext;

	private int mPage = 1;

	private ListView mListView;

	private PtrClassicFrameLayout mPtrFrame;

	private ArrayList<ExplosionReplyDto> mList = new ArrayList<ExplosionReplyDto>();

	DisplayImageOptions options;

	/**
	 * Colour for each taker type, parallel to the payment_info strings loaded into mText.
	 */
	private int[] mColor = { R.color.payment_full, R.color.payment_half,
			R.color.payment_none };
	private String[] mText = null;

	private ExplosionDto mExplosion;

	private String mUserId;

	private View mFooterView;
	private boolean isLoading = false;
	private boolean isHasMore = true;

	public ExplosionReplyAdapter(Context context, ExplosionDto dto,
			PtrClassicFrameLayout ptrFrame, String userId) {

		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mPtrFrame = ptrFrame;
		mExplosion=dto;
		// Scroll events pass through PauseOnScrollListener, which pauses image loading during
		// scroll and fling and forwards the events to this adapter.
		mListView=(ListView) mPtrFrame.getContentView();
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, this));
		mUserId=userId;
		mFooterView=LayoutInflater.from(context)
				.inflate(R.layout.footer_load_more, null);
		mListView.addFooterView(mFooterView);
		options = AppUtils.getHeadOptions();
		mText = context.getResources().getStringArray(R.array.payment_info);
		
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ExplosionReplyDto getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh = ViewHolder.get(mContext, view, parent,
				R.layout.relpy_explostion_item_layout, position);

		final ExplosionReplyDto replyDto = mList.get(position);
		if (replyDto != null) {
			RecyclingImageView avatarView = vh
					.getView(R.id.iv_user_header);
			// The default head picture is set before the URL loads, so a row that showed an
			// earlier reply does not keep that avatar; an empty URL keeps the default.
			vh.setImageResource(R.id.iv_user_header,
					R.drawable.my_head_pic_defualt);
			vh.setText(R.id.tv_comment, replyDto.getContent());
			TextView userNameView = vh.getView(R.id.tv_user_name);
			userNameView.setText(replyDto.getNickname());
			if (!TextUtils.isEmpty(replyDto.getHeadphoto())) {
				ImageLoader.getInstance().displayImage(replyDto.getHeadphoto(),
						avatarView, options);
			} else {
				avatarView.setImageResource(R.drawable.my_head_pic_defualt);
			}
			// takertype indexes both mText and mColor, so it must be 0, 1 or 2.
			vh.setText(R.id.tv_payment, mText[replyDto.getTakertype()])
					.setTextColor(
							R.id.tv_payment,
							mContext.getResources().getColor(
									mColor[replyDto.getTakertype()]));

			vh.setText(R.id.tv_date,
					Util.formatTime(replyDto.getTimeline(), "yyyy/MM/dd"));
		}

		return vh.getConvertView();
	}

	public void addExplosion(ExplosionReplyDto dto) {
		if (dto != null) {
			mList.add(0, dto);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			L.d("AbsListView.OnScrollListener.SCROLL_STATE_IDLE>>>>>>>>>>>>>>"+view.getLastVisiblePosition()+"===>"+(view.getCount() - 3));
			// Loads the next page when the last visible position is within two of the count,
			// footer included; e.g. a count of 21 triggers at position 19.
			if (view.getLastVisiblePosition() >= view.getCount() - 2) {
				loadReply();
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void addReply(List<ExplosionReplyDto> list, boolean clear) {
		if (list != null) {
			if (clear) {
				mList.clear();
			}
			mList.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the rows without notifying, so the list is not redrawn until the next
	 * notifyDataSetChanged.
	 */
	public void clear() {
		mList.clear();
	}

	/**
	 * Empties the visible list at once, then requests page 1, even while a later page is loading.
	 */
	public void refresh() {
		mPage = 1;
		mList.clear();
		isHasMore = true;
		isLoading = false;
		notifyDataSetChanged();
		loadReply();

	}

	protected void loadReply() {
		if (!isLoading && isHasMore) {
			// The footer is added only for pages after the first.
			if (mPage > 1) {
				addFooterView();
			}
			isLoading = true;
			final int page = mPage;
			SbdClient.getExplosionReply(mContext, mExplosion.getId(), mPage,
					PAGE_SIZE,
					new HttpResponseHandler<PageExplosionReplyDto>() {

						@Override
						public void onSuccess(PageExplosionReplyDto result) {
							// A page asked for before a refresh is dropped; the refresh asks for page 1.
							if (page != mPage) {
								return;
							}

							final List<ExplosionReplyDto> list = result
									.getContent();

							// Only a non-null short page ends paging: 20 rows keep isHasMore true
							// and 5 rows set it false, while a null list leaves it true.
							if (list != null && list.size() < PAGE_SIZE) {
								isHasMore = false;
							}

							mPtrFrame.post(new Runnable() {

								@Override
								public void run() {
									// Checked again here: a refresh may have come while this waited.
									if (page != mPage) {
										return;
									}
									addReply(list, mPage == 1);
									mPage++;
									mPtrFrame.refreshComplete();
									isLoading = false;
									removeFooterView();

								}
							});
						}

						@Override
						public void onFailure(int code, String error) {

							// The reset also runs on the UI thread and leaves mPage unchanged, so
							// the next loadReply retries the same page.
							mPtrFrame.post(new Runnable() {

								@Override
								public void run() {

									mPtrFrame.refreshComplete();
									isLoading = false;
									removeFooterView();

								}
							});
							super.onFailure(code, error);
						}
					});

		}
	}

	/**
	 * Removes the footer only when the list has footers.
	 */
	public void removeFooterView() {

		if (mFooterView != null) {
			if (mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mFooterView);
			}
		}
	}

	public void addFooterView() {

		if (mListView != null&&mFooterView!=null) {
			mListView.addFooterView(mFooterView);
			
		}
	}

}
