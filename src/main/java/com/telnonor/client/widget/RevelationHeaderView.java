/*
 * Vertical header for a revelation item that inflates its layout, wires click handlers, and fills
 * views from a RevelationDto. Clicks on the counters, icons and photo grid are turned into calls
 * on one OnPhotoClickListener, which does the actual handling. Content, date and the photo grid
 * are set only at construction. refresh rewrites the counters, sign, name and avatar, and
 * setRevelation swaps the DTO and then refreshes. The AttributeSet constructor leaves the DTO
 * null, so setRevelation must come before refresh, setSign or a photo click.
 */
package com.telnonor.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.adapter.PhotoAdapter;
import com.telnonor.client.bitmap.RecyclingImageView;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Util;

import java.util.List;

public class RevelationHeaderView extends LinearLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	DisplayImageOptions options;
	private RecyclingImageView mAvatarView;
	private TextView mCommentView;
	private TextView mContentView;
	private ImageView mFavorIcon;
	private TextView mFavorView;
	private ImageView mHateIcon;
	private TextView mHateView;
	/**
	 * Receives option and photo clicks; while it is null, every click is ignored.
	 */
	private OnPhotoClickListener mListener;
	private PhotoAdapter mAdapter;
	private CustomGridView mPhotoView;
	private RevelationDto mRevelation;
	private TextView mShareView;
	private TextView mSignView;
	private TextView mTimeView;
	private TextView mUserNameView;

	public RevelationHeaderView(Context context, RevelationDto revelation) {
		super(context);
		this.mRevelation = revelation;
		init(context);
	}

	public RevelationHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(
				R.layout.detail_revelation_header_layout, this);
		mFavorIcon = (ImageView) findViewById(R.id.iv_card_favor);
		options = AppUtils.getHeadOptions();
		mHateIcon = (ImageView) findViewById(R.id.iv_card_hate);
		// Both the icon buttons and the counter texts route to onClick, so either one triggers the
		// same favor or hate option.
		findViewById(R.id.btn_card_favor).setOnClickListener(this);
		findViewById(R.id.btn_card_hate).setOnClickListener(this);
		mUserNameView = (TextView) findViewById(R.id.tv_user_name);
		mAvatarView = (RecyclingImageView) findViewById(R.id.iv_user_header);
		mTimeView = (TextView) findViewById(R.id.tv_date);
		mSignView = (TextView) findViewById(R.id.tv_sign);
		mPhotoView = (CustomGridView) findViewById(R.id.gv_photo);
		mFavorView = (TextView) findViewById(R.id.tv_card_favor);
		mPhotoView.setOnItemClickListener(this);
		mHateView = (TextView) findViewById(R.id.tv_card_hate);
		mCommentView = (TextView) findViewById(R.id.tv_comment);
		mShareView = (TextView) findViewById(R.id.tv_share);
		mContentView = (TextView) findViewById(R.id.tv_revelation_content);
		mFavorView.setOnClickListener(this);
		mHateView.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		mCommentView.setOnClickListener(this);
		if (mRevelation != null) {
			mContentView.setText(mRevelation.getContent());

			mTimeView.setText(Util.formatTime(mRevelation.getTimeline(),
					"yyyy/MM/dd"));
			refresh();
			// The grid keeps its layout visibility unless there is at least one photo; a later
			// setRevelation does not update the grid.
			final List<PhotoDto> photos = mRevelation.getPhotos();
			if (photos != null && photos.size() > 0) {

				mAdapter = new PhotoAdapter(context, photos);
				mPhotoView.setAdapter(mAdapter);
				mPhotoView.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onClick(View view) {
		// Maps each clicked view to an option code for the listener: share 5, comment -1, favor 3,
		// hate 4. Favor and hate pass the icon view rather than the clicked view, so the listener
		// gets the same view for either button of a pair.
		switch (view.getId()) {
		case R.id.tv_share:
			if (mListener != null) {
				mListener.onOptionClick(view, 5);
			}
			break;
		case R.id.tv_comment:
			if (mListener != null) {
				mListener.onOptionClick(view, -1);
			}
			break;
		case R.id.tv_card_favor:
		case R.id.btn_card_favor:
			if (mListener != null) {
				mListener.onOptionClick(mFavorIcon, 3);
			}
			break;
		case R.id.tv_card_hate:
		case R.id.btn_card_hate:
			if (mListener != null) {
				mListener.onOptionClick(mHateIcon, 4);
			}
			break;
		}
	}

	public void refresh() {
		// Sets the red icon only when the flag is 1; any other value leaves whatever icon is
		// currently shown.
		if (mRevelation.getIsexpect() == 1) {
			mFavorIcon.setImageResource(R.drawable.red_love);
		}
		mFavorView.setText(String.valueOf(mRevelation.getExpect()));
		mHateView.setText(String.valueOf(mRevelation.getBored()));
		mShareView.setText(String.valueOf(mRevelation.getShare()));
		mCommentView.setText(String.valueOf(mRevelation.getComment()));
		String sign = mRevelation.getSign();
		if (!TextUtils.isEmpty(sign) && !"null".equals(sign)) {
			mSignView.setText(sign);
		}
		// Non-anonymous items show the real nickname and load the avatar only if a URL exists;
		// otherwise the avatar keeps its current image.
		if (mRevelation.getIsanonymous() != 1) {
			mUserNameView.setText(mRevelation.getNickname());

			if (!TextUtils.isEmpty(mRevelation.getHeadphoto())) {
				ImageLoader.getInstance().displayImage(
						mRevelation.getHeadphoto(), mAvatarView, options);
			}
		} else {

			StringBuilder builder = new StringBuilder();
			String nickname = mRevelation.getNickname();
			// Anonymous names keep the first character and add one asterisk for each remaining
			// character of the untrimmed name, so "abcd" becomes "a***". A name whose trimmed
			// length is 0 or 1 is shown unchanged.
			if (!TextUtils.isEmpty(nickname) && nickname.trim().length() > 1) {
				builder.append(nickname.substring(0, 1));
				for (int i = 0; i < nickname.length() - 1; i++) {
					builder.append("*");
				}
				mUserNameView.setText(builder.toString());
			} else {
				mUserNameView.setText(nickname);
			}
			mAvatarView
					.setImageResource(R.drawable.my_head_pic_defualt);
		}
	}

	/**
	 * Ignores empty input and the literal "null", so the DTO and the view keep their current sign.
	 */
	public void setSign(String content) {
		if (!TextUtils.isEmpty(content) && !"null".equals(content)) {
			mRevelation.setSign(content);
			mSignView.setText(content);
		}
	}

	public void setRevelation(RevelationDto revelation) {
		this.mRevelation = revelation;
		refresh();
	}

	public void setTime(String content) {
		mTimeView.setText(content);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the DTO's current photo list; position indexes into the list the grid adapter was
		// built from at construction.
		if (mListener != null) {
			mListener.onPictureClick(view, position, mRevelation.getPhotos());
		}
	}

	public void setOnPhotoClickListener(OnPhotoClickListener listener) {
		this.mListener = listener;
	}

	public TextView getContentView() {
		return mContentView;
	}

	/**
	 * Implemented by the host to handle option codes from onClick and photo taps from the grid.
	 */
	public interface OnPhotoClickListener {
		void onOptionClick(View view, int option);

		void onPictureClick(View view, int position, List<PhotoDto> urls);
	}
}
