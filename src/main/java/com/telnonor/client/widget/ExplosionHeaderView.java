/*
 * Vertical header that inflates a detail layout into itself, looks up its child views once, and
 * fills them from an ExplosionDto. Content, date and finish time are written only at construction.
 * refresh rewrites the bid, sign, name, avatar, condition, status, taker count and toolbar
 * background from the current DTO. setExplosion swaps the DTO and calls refresh, and setSign
 * updates both the DTO and the sign view. The AttributeSet constructor leaves the DTO null, so
 * setExplosion must come before refresh or setSign.
 */
package com.telnonor.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.bitmap.RecyclingImageView;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Util;

public class ExplosionHeaderView extends LinearLayout {
	DisplayImageOptions options;
	private RecyclingImageView mAvatarView;
	private TextView mBidView;
	private View mBottomLayout;
	private TextView mConditionView;
	private TextView mContentView;
	private TextView mFinishTimeView;
	
	private ExplosionDto mExplosion;
	private TextView mSignView;
	private TextView mStatusView;
	private TextView mTakerCountView;
	private TextView mTimeView;
	private TextView mUserNameView;
	/**
	 * Status labels from a string array, indexed by the DTO's integer status in refresh.
	 */
	private String[] mStatus = null;

	public ExplosionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExplosionHeaderView(Context context, ExplosionDto explosion) {
		super(context);
		mExplosion = explosion;
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		mStatus = context.getResources().getStringArray(
				R.array.explosion_status);
		LayoutInflater.from(context).inflate(
				R.layout.detail_explosion_header_layout, this);
		options = AppUtils.getHeadOptions();
		mUserNameView = (TextView) findViewById(R.id.tv_user_name);
		mAvatarView = (RecyclingImageView) findViewById(R.id.iv_user_header);
		mTimeView = (TextView) findViewById(R.id.tv_date);
		mFinishTimeView = (TextView) findViewById(R.id.tv_finish_time);
		mSignView = (TextView) findViewById(R.id.tv_sign);
		mStatusView = (TextView) findViewById(R.id.tv_accpet_status);
		mConditionView = (TextView) findViewById(R.id.tv_accpet_condition);

		mContentView = (TextView) findViewById(R.id.tv_explosion_content);
		mTakerCountView = (TextView) findViewById(R.id.tv_taker_count);
		mBottomLayout = findViewById(R.id.bottom_toolbar);
		mBidView = (TextView) findViewById(R.id.tv_bid);
		// Only the DTO constructor has an item at this point; the XML constructor leaves these
		// views unfilled until setExplosion is called.
		if (mExplosion != null) {
			mContentView.setText(mExplosion.getContent());
			mTimeView.setText(Util.formatTime(mExplosion.getTimeline(),
					"yyyy/MM/dd"));
			mFinishTimeView.setText(mExplosion.getFinishtime());
			refresh();
		}

	}

	/**
	 * Rereads every changeable field of mExplosion, so mExplosion must be non-null when this runs.
	 */
	public void refresh() {
		mBidView.setText(Util.formateNumber(mExplosion.getBid()));
		String sign = mExplosion.getSign();
		// An empty sign or the literal text "null" leaves the previous sign text in place rather
		// than clearing it.
		if (!TextUtils.isEmpty(sign) && !"null".equals(sign)) {
			mSignView.setText(sign);
		}
		mUserNameView.setText(mExplosion.getNickname());

		// Without a head photo URL the default avatar drawable is set directly instead of loading
		// anything.
		if (!TextUtils.isEmpty(mExplosion.getHeadphoto())) {
			ImageLoader.getInstance().displayImage(
					mExplosion.getHeadphoto(), mAvatarView, options);
		} else {
			mAvatarView
					.setImageResource(R.drawable.my_head_pic_defualt);
		}
		// The condition line is only ever made visible here; any value other than "1" leaves its
		// visibility as the layout or an earlier call set it.
		if ("1".equals(mExplosion.getIssameschool())) {
			mConditionView.setText(R.string.accept_condition);
			mConditionView.setVisibility(View.VISIBLE);
		}
		// A status outside the array's index range throws, and the catch hides the status line
		// instead of failing the whole refresh; for example, a status equal to the array length
		// lands in the catch.
		try {
			mStatusView.setText(String.format(getContext().getResources()
					.getString(R.string.accept_status),
					mStatus[mExplosion.getStatus()]));
		} catch (Exception ex) {
			mStatusView.setVisibility(View.GONE);
		}

		// Fills the taker count into a fixed label through the %d placeholder.
		mTakerCountView
				.setText(String.format("抢单人数 %d", mExplosion.getTaker()));
		
		 // Status 0 picks the blue or pink bar depending on whether sex matches the fixed literal;
		 // status 1 uses gray; any other status keeps the current background.
		 if(mExplosion.getStatus() == 0){
			 if("男".equals(mExplosion.getSex())){
				 mBottomLayout.setBackgroundResource(R.drawable.content_bar_blue_bg);
			 }else{
				 mBottomLayout.setBackgroundResource(R.drawable.content_bar_pink_bg);
			 }
		 }else if(mExplosion.getStatus() == 1){
			 mBottomLayout.setBackgroundResource(R.drawable.content_bar_gray_bg);
		 }
		
	}

	public void setSign(String sign) {
		if (!TextUtils.isEmpty(sign) && !"null".equals(sign)) {
			mExplosion.setSign(sign);
			mSignView.setText(sign);
		}
	}

	/**
	 * Replaces the DTO and refreshes only the changeable fields; content, date and finish time
	 * keep their values from construction.
	 */
	public void setExplosion(ExplosionDto explosion) {
		this.mExplosion = explosion;
		refresh();
	}

	public void setTime(String content) {
		mTimeView.setText(content);
	}

	public TextView getContentView() {
		return mContentView;
	}
}
