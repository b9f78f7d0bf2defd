/*
 * Shows the replies to one revelation in a pull-to-refresh list and loads them from the server
 * twenty per page. loadReply requests the current page. A successful response is applied on the UI
 * thread through the frame's post: page 1 replaces the rows, later pages are appended, and then
 * the page number advances. The adapter also acts as the list's scroll listener behind an
 * image-loader wrapper, and it requests the next page when scrolling stops near the end.
 */
package com.telnonor.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.telnonor.client.interfaces.dtos.PageRevelationReplyDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.RevelationReplyDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.ViewHolder;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DetailRevelationAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 20;

	private Context mContext;
	/**
	 * Next page to request, starting at 1. It rises only after a page is applied, so a failed
	 * request retries the same page.
	 */
	private int mPage = 1;
	private PtrClassicFrameLayout mPtrFrame;
	private ArrayList<RevelationReplyDto> mList = new ArrayList<RevelationReplyDto>();
	private RevelationDto mRevelation;
	private ListView mListView;
	private String mUserId;
	private LayoutInflater mInflater;
	private View mFooterView;
	/**
	 * isLoading blocks a second request while one is in flight. isHasMore turns false after a
	 * short page and stops further loads until refresh.
	 */
	private boolean isLoading = false;
	private boolean isHasMore = true;

	DisplayImageOptions options;

	public DetailRevelationAdapter(Context context,
			RevelationDto revelationDto, PtrClassicFrameLayout view, String id) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mPtrFrame = view;
		mRevelation = revelationDto;
		mListView = (ListView) mPtrFrame.getContentView();
		// The wrapper pauses image loading during touch scrolls and flings, then passes scroll
		// events on to this adapter.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, this));
		mUserId = id;
		mFooterView = LayoutInflater.from(context).inflate(
				R.layout.footer_load_more, null);
		// The footer is added here, so it is already showing during the first load. Either a
		// success or a failure response removes it.
		mListView.addFooterView(mFooterView);
		options = AppUtils.getHeadOptions();
	}

	@Override
	public int getCount() {

		return mList.size();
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
				R.layout.revelation_comment_item, position);
				RevelationReplyDto replyDto = mList.get(position);
				if (replyDto != null) {
					RecyclingImageView avatarView = holder
							.getView(R.id.iv_user_header);
					holder.setImageResource(R.id.iv_user_header,
							R.drawable.my_head_pic_defualt);
					holder.setText(R.id.tv_comment, replyDto.getContent());
					TextView userNameView = holder.getView(R.id.tv_user_name);
					// The name turns blue when the reply's user id equals the id given to the
					// constructor and black otherwise. Both branches set a color, so a recycled
					// row never keeps the previous one.
					if(replyDto.getUserid().equals(mUserId)){
						holder.setTextColor(R.id.tv_user_name, mContext.getResources().getColor(R.color.common_blue));
					}else{
						holder.setTextColor(R.id.tv_user_name, Color.BLACK);
					}
					// Replies marked anonymous with the string 1 get an ellipsized nickname and
					// the default avatar, even when a head photo is present.
					if ("1".equals(replyDto.getIsanonymous())) {
						userNameView
								.setText(Util.ellipsis(replyDto.getNickname()));
						avatarView.setImageResource(R.drawable.my_head_pic_defualt);
					} else {
						userNameView.setText(replyDto.getNickname());
						if (!TextUtils.isEmpty(replyDto.getHeadphoto()))
							ImageLoader.getInstance().displayImage(
								replyDto.getHeadphoto(), avatarView, options);
						else
							avatarView.setImageResource(R.drawable.my_head_pic_defualt);
					}
					holder.setText(R.id.tv_date,
							Util.formatTime(replyDto.getTimeline(), "yyyy/MM/dd"));
				}
		return holder.getConvertView();
	}

	public void addReply(RevelationReplyDto reply) {
		if (reply != null) {
			// A single new reply goes to the top, ahead of the loaded pages.
			mList.add(0, reply);
			this.notifyDataSetChanged();
		}
	}

	public void addReply(List<RevelationReplyDto> list, boolean isRefresh) {
		if (list != null) {
			if (isRefresh) {
				mList.clear();
			}
			mList.addAll(list);
			this.notifyDataSetChanged();
		}
	}

	public void clear() {
		// Leaves notifying the list to the caller, unlike refresh.
		mList.clear();
	}

	/**
	 * Resets paging first so the next load replaces the list instead of adding to it. Page 1 is
	 * asked for even while a later page is loading.
	 */
	public void refresh() {
		mPage = 1;
		mList.clear();
		isHasMore = true;
		isLoading = false;
		this.notifyDataSetChanged();
		loadReply();
	}

	protected void loadReply() {
		if (isLoading || !isHasMore)
			return;

		if (mPage > 1) {
			addFooterView();
		}
		isLoading = true;
		// The requested page is captured so the callbacks can tell whether a refresh has reset
		// mPage since the request was sent.
		final int page = mPage;
		SbdClient.getRevelationReply(mContext, mRevelation.getId(), mPage,
				PAGE_SIZE, new HttpResponseHandler<PageRevelationReplyDto>() {
					@Override
					public void onSuccess(final PageRevelationReplyDto result) {
						// A page asked for before a refresh is dropped; the refresh asks for page 1.
						if (page != mPage) {
							return;
						}
						final List<RevelationReplyDto> list = result
								.getContent();
						// A page shorter than PAGE_SIZE marks the end, e.g. 13 replies on page 3
						// means no page 4 is requested. A null content list leaves isHasMore
						// unchanged.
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
								// mPage equals page here, so page 1 replaces the rows and later
								// pages append.
								addReply(list, mPage == 1);
								mPage++;
								mPtrFrame.refreshComplete();
								isLoading = false;
								removeFooterView();
							}
						});

					}

					@Override
					public void onFailure(int code, final String error) {
						mPtrFrame.post(new Runnable() {

							@Override
							public void run() {
								// A failure still ends the pull-to-refresh animation and clears
								// isLoading, so a later scroll can retry.
								mPtrFrame.refreshComplete();
								isLoading = false;
								removeFooterView();
							}
						});
						super.onFailure(code, error);
					}
				});
	}

	public void removeFooterView() {
		if (mFooterView != null && mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	public void addFooterView() {
		if (mListView != null && mFooterView != null)
			mListView.addFooterView(mFooterView);
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			L.d("AbsListView.OnScrollListener.SCROLL_STATE_IDLE>>>>>>>>>>>>>>"
					+ view.getLastVisiblePosition()
					+ "===>"
					+ (view.getCount() - 3));
			// With 20 replies and the footer removed, the count is 20, so stopping with position
			// 18 or later visible starts the next page. Any attached footer is included in the
			// count.
			if (view.getLastVisiblePosition() >= view.getCount() - 2) {
				loadReply();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				;

			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
