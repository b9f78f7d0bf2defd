/*
 * Shows a pull-to-refresh list of revelation posts for one circle, with a drop-down menu to
 * publish, change sorting, set the default circle, search for another circle or return to the
 * default one. On creation it reads the current user id, builds the list adapter, fills the list
 * from the application's cached default-circle posts and then starts a refresh. The adapter calls
 * back into the activity when it learns the circle, when a post should be published and when a
 * like or dislike button is tapped. Screens started from here report back through
 * onActivityResult, keyed by the three request codes. The fields mCircle and mDefaultCircleId are
 * shared by the menu, the publish path and the result handling.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.RevelationAdapter;
import com.telnonor.client.adapter.RevelationMenuAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.listener.OnPublishListener;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.widget.RevelationHeaderView;
import com.telnonor.client.widget.SBDAlertDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the adapter's circle, photo and publish listener in onCreate, and as the click
 * listener of the title's right button.
 */
public class RevelationActivity extends BaseFragmentActivity implements
		View.OnClickListener, RevelationAdapter.OnLoadCircleListener,
		RevelationHeaderView.OnPhotoClickListener,
		OnPublishListener, MessageCallback {
	/**
	 * Request codes matched in onActivityResult; the adapter also receives every result first
	 * through onShareActivityResult.
	 */
	public static final int DETAIL_REVELATION_REQUEST_CODE = 1000;
	public static final int SEARCH_CIRCLE_REQUEST_CODE = 1001;
	public static final int PUBLISH_REVLELATION_REQUESTION_CODE = 1002;
	/**
	 * Built lazily by createPopupWindow and reused after that.
	 */
	private PopupWindow mPopupWindow;
	private ListView mCircleListView;
	private View btnRight;
	private TextView mCircleNameView;
	private RevelationMenuAdapter mMenuAdapter;
	private PtrClassicFrameLayout mPtrFrame;
	private RelativeLayout mRootView;
	private View mEmptyView;
	private View mTitleRight;
	private static final String IMAGE_CACHE_DIR = "images";

	private RevelationAdapter mAdapter;
	/**
	 * Stays empty until loadMyUid finds a logged-in user; it is passed to the adapter and used in
	 * the preference key "setdefault_" + uid.
	 */
	protected String mMyUid = "";
	/**
	 * Null until a default circle, an adapter callback or a search result supplies one; while
	 * null, publishing only shows a "still loading" toast.
	 */
	private RevelationCircleDto mCircle = null;
	/**
	 * Compared with the searched circle's id to decide whether the menu offers going back to "my
	 * circle".
	 */
	private String mDefaultCircleId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a RelativeLayout field because addAnimImageView adds and removes floating icons
		// directly on this root.
		mRootView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.activity_circle, null);
		setContentView(mRootView);
		mCircleListView = (ListView) findViewById(R.id.lv_circle);
		btnRight = findViewById(R.id.ll_title_right);
		btnRight.setVisibility(View.VISIBLE);
		mTitleRight = findViewById(R.id.title_right);
		btnRight.setOnClickListener(this);
		mCircleNameView = (TextView) findViewById(R.id.tv_circle_title);

		this.mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
		this.mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A refresh, whether pulled by the user or started by autoRefresh, ends in updateData,
		// which asks the adapter to reload.
		this.mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				updateData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		// With setPullToRefresh(false), a refresh starts only on release, once the header has been
		// pulled 1.2 times its own height; the header stays visible while refreshing.
		this.mPtrFrame.setResistance(1.7f);
		this.mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		this.mPtrFrame.setDurationToClose(200);
		this.mPtrFrame.setDurationToCloseHeader(1000);
		this.mPtrFrame.setPullToRefresh(false);
		this.mPtrFrame.setKeepHeaderWhenRefresh(true);

		// Must run before the adapter is built, because the adapter gets mMyUid at construction;
		// with no user, finish() is requested but the rest of onCreate still runs with an empty
		// id.
		loadMyUid();
		mAdapter = new RevelationAdapter(this, mMyUid, mPtrFrame,
				mCircleListView);
		// Called after mAdapter exists, because it sets the adapter's load mode and may add cached
		// posts to it.
		loadDefaultCircle();
		mAdapter.setOnLoadCircleListener(this);
		mAdapter.setOnPhotoClickListener(this);
		mAdapter.setOnPublishListener(this);
		mCircleListView.setAdapter(mAdapter);
		// Status bar height, used to place the floating animation images
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				mStatusHeight = rect.top;
			}
		});

	}

	/**
	 * Also used by menu entry 5 to go back to the default circle from a searched one.
	 */
	private void loadDefaultCircle() {
		// Cached posts stored under the key "default" in the application's map; they are shown at
		// once so the list is not empty while the network refresh runs.
		ArrayList<RevelationDto> datas = (ArrayList<RevelationDto>) SBDApplication
				.getInstance().mCachedMap.get("default");
		RevelationCircleDto defaultCircle = SBDApplication
				.getInstance().getDefaultCircle();
		if (defaultCircle != null) {
			mCircle = defaultCircle;
			mDefaultCircleId = mCircle.getId();
			mCircleNameView.setText(mCircle.getName());
		}
		mAdapter.setLoadMode(RevelationAdapter.LOAD_MODE_DEFAULT);
		if (datas != null && datas.size() > 0) {
			mAdapter.addRevelation(datas, true);
			// Set only after cached posts were added; with no cache the adapter's page counter is
			// left alone.
			mAdapter.setCurrentPage(2);
		}
		// The refresh is started through the frame after a 100 ms delay, so the header is shown
		// and onRefreshBegin calls updateData.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);
	}

	protected void updateData() {
		mAdapter.refresh();
	}

	private void createPopupWindow() {
		if (mPopupWindow == null) {
			View popWindowView = LayoutInflater.from(this).inflate(
					R.layout.pop_menu_layout, null);
			ListView menuListView = (ListView) popWindowView
					.findViewById(R.id.lv_menu);
			mMenuAdapter = new RevelationMenuAdapter(this);
			menuListView.setAdapter(mMenuAdapter);
			// Menu positions: 0 publish, 1 sort by hot, 2 sort by time, 3 set as default circle, 4
			// search, 5 back to the default circle; any other position only toasts the item text.
			menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mPopupWindow.dismiss();
					switch (position) {
					case 0:
						startPublish();
						break;
					case 1:
						// The sort mode is changed only when it differs, so picking the current
						// mode does nothing.
						if (mAdapter.getSortMode() != RevelationAdapter.SORT_MODE_HOT) {
							mAdapter.setSortMode(RevelationAdapter.SORT_MODE_HOT);
						}
						break;
					case 2:
						if (mAdapter.getSortMode() != RevelationAdapter.SORT_MODE_TIME) {
							mAdapter.setSortMode(RevelationAdapter.SORT_MODE_TIME);
						}
						break;
					case 3:
						// The confirmation dialog is shown while this flag is true (the default);
						// both answers call setHideDialog, so each user is asked once and later
						// choices set the default directly.
						boolean isShow = SBDApplication.getInstance()
								.getPreferences()
								.getBoolean("setdefault_" + mMyUid, true);
						if (isShow) {
							final SBDAlertDialog dialog = new SBDAlertDialog(
									RevelationActivity.this);
							dialog.show();
							dialog.setMessage("您确定要设置成默认圈子吗")
									.setPositive("是", new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											setHideDialog();
											dialog.dismiss();
											updateDefaultCircle();
										}

									})
									.setNegative("否", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											setHideDialog();
											dialog.dismiss();
										}
									});
						} else {
							updateDefaultCircle();
						}
						break;
					case 4:
						Intent intent = new Intent(RevelationActivity.this,
								SearchCircleActivity.class);
						startActivityForResult(intent,
								SEARCH_CIRCLE_REQUEST_CODE);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.hold);
						break;
					case 5:
						loadDefaultCircle();
						if (mMenuAdapter != null) {
							mMenuAdapter.showMyCircleMenu(false);
						}
						break;
					default:
						Toast.makeText(RevelationActivity.this,
								mMenuAdapter.getItem(position),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			mPopupWindow = new PopupWindow(popWindowView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.transparent));
		}
	}

	/**
	 * Writes the "don't ask again" flag for this user; commit() writes it synchronously.
	 */
	private void setHideDialog() {
		SharedPreferences.Editor edit = SBDApplication.getInstance().getPreferences().edit();
		edit.putBoolean("setdefault_" + mMyUid, false);
		edit.commit();
	}

	/**
	 * Does nothing while mCircle is null; the result code "00" counts as success, and mCircle is
	 * read when the response arrives, not when the request is sent.
	 */
	private void updateDefaultCircle() {
		if (mCircle != null) {
			SbdClient.setDefaultRevelation(this, mMyUid, mCircle.getId(),
					new HttpResponseHandler<ResultDto>() {

						@Override
						public void onSuccess(ResultDto result) {
							if ("00".equals(result.getCode())) {
								// On success the application's default circle, mDefaultCircleId
								// and the adapter are all updated, so later searches compare
								// against the new default.
								SBDApplication.getInstance().setDefaultCircle(
										mCircle);
								mDefaultCircleId = mCircle.getId();
								mAdapter.updateDefaultCircle();
								// Menu and toast changes are done through runOnUiThread, since
								// they touch views from the response callback.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mMenuAdapter != null) {
											mMenuAdapter.showMyCircleMenu(false);
										}
										Toast.makeText(
												RevelationActivity.this, "设置成功",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(RevelationActivity.this,
												"设置失败", Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
							super.onSuccess(result);
						}

					});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_title_right:
			createPopupWindow();
			// Creates the menu on first use, then drops it below the title button, 18 px higher
			// than its bottom edge.
			mPopupWindow.showAsDropDown(btnRight, 0, -18);
			break;
		// Same flow as startPublish: publishing needs a known circle, which is passed to the
		// publish screen as the "circle" extra.
		case R.id.btn_empty:
			if (mCircle != null) {
				Intent intent = new Intent(this, PublishRevelationActivity.class);
				intent.putExtra("circle", mCircle);
				startActivityForResult(intent, PUBLISH_REVLELATION_REQUESTION_CODE);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			} else {
				Toast.makeText(this, "圈子正在加载中，请稍后再试!", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	// 获得当前用户Id
	private void loadMyUid() {
		UserDto userDto = SBDApplication.getInstance().getCurrentUser();
		if (userDto != null && userDto.getId() != null) {
			this.mMyUid = userDto.getId();
		} else {
			finish();
		}
	}

	@Override
	public void startPublish() {
		if (mCircle != null) {
			Intent intent = new Intent(this, PublishRevelationActivity.class);
			intent.putExtra("circle", mCircle);
			startActivityForResult(intent, PUBLISH_REVLELATION_REQUESTION_CODE);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		} else {
			Toast.makeText(this, "圈子正在加载中，请稍后再试!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mAdapter != null) {
			// Called for every result, whatever the request code and result code; the cases below
			// handle only RESULT_OK.
			mAdapter.onShareActivityResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DETAIL_REVELATION_REQUEST_CODE:
				if (mAdapter != null && data != null) {
					// The detail screen returns the possibly changed post under "revelation", and
					// the adapter applies it to the list.
					RevelationDto dto = (RevelationDto) data
							.getSerializableExtra("revelation");
					mAdapter.onActivityResult(dto);
				}
				break;
			case SEARCH_CIRCLE_REQUEST_CODE:
				if (mAdapter != null && data != null) {
					RevelationCircleDto dto = data
							.getParcelableExtra("circle");
					if (dto != null) {
						mCircle = dto;
						// A screen rebuilt while the search was open has no menu yet. The "my
						// circle" menu entry is shown only while the chosen circle is not the
						// current default.
						createPopupWindow();
						if (!mCircle.getId().equals(mDefaultCircleId)) {
							mMenuAdapter.showMyCircleMenu(true);
						} else {
							mMenuAdapter.showMyCircleMenu(false);
						}
						// The title and the adapter switch to the searched circle;
						// mDefaultCircleId is kept, so the default still points to the saved
						// circle.
						mCircleNameView.setText(mCircle.getName());
						mAdapter.setCircle(dto);
					}
				}
				break;
			case PUBLISH_REVLELATION_REQUESTION_CODE:
				if (mAdapter != null && data != null) {
					RevelationDto dto = (RevelationDto) data
							.getSerializableExtra("revelation");
					if (dto != null) {
						// A newly published post is handed to the adapter to add to the list.
						mAdapter.addPublishRevlation(dto);
					}
				}
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoadCircle(final RevelationCircleDto circleDto) {
		mCircle = circleDto;
		if (circleDto != null) {
			mDefaultCircleId = mCircle.getId();
			// The title is set through post(), which queues the change on the view's UI thread.
			mCircleNameView.post(new Runnable() {
				@Override
				public void run() {
					mCircleNameView.setText(circleDto.getName());
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Over 1 s the icon fades from opaque to clear, grows to 1.4 times its size around its centre
	 * and moves up 150 px; the shared interpolator comes from AnimationSet(true).
	 */
	private void startAnimation(final View view) {
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(1000);
		animationSet.addAnimation(alphaAnimation);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f,
				1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		animationSet.addAnimation(scaleAnimation);
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -150);
		anim.setDuration(1000);
		animationSet.addAnimation(anim);
		view.startAnimation(animationSet);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// Removal is posted so the view leaves the root after the animation callback
					// returns, not while the animation is still being handled.
					view.post(new Runnable() {
						@Override
						public void run() {
							mRootView.removeView(view);
						}
					});
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Set by the runnable posted in onCreate; until it runs it is 0, and icons are placed with no
	 * status-bar offset.
	 */
	private int mStatusHeight;

	@Override
	public void onPictureClick(View view, int postion, List<PhotoDto> photos) {

	}

	/**
	 * Comment type 3 floats a red heart and type 4 a "hate" icon from the tapped view's screen
	 * position; other types show nothing.
	 */
	@Override
	public void onOptionClick(View v, int commentType) {
		switch (commentType) {
		case 3:
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			addAnimImageView(R.drawable.red_love, loc);
			break;
		case 4:
			int[] loc1 = new int[2];
			v.getLocationOnScreen(loc1);
			addAnimImageView(R.drawable.hate, loc1);
			break;
		}
	}

	/**
	 * Turns screen coordinates into root-layout margins by taking the root to start right below
	 * the status bar: a view at screen (200, 500) with a 60 px status bar gives leftMargin 200 and
	 * topMargin 440.
	 */
	private void addAnimImageView(int resId, int[] loc) {
		final ImageView imageView = new ImageView(this);
		imageView.setImageResource(resId);
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.leftMargin = loc[0];
		param.topMargin = loc[1] - mStatusHeight;
		mRootView.addView(imageView, param);
		// Each tap adds a new ImageView; startAnimation removes it when its animation ends, so the
		// icons do not pile up in the root.
		startAnimation(imageView);
	}

	@Override
	public void onReceiveMessage(Message message) {
		if (message.type == Message.Type.MY_USER_UPDATE) {
			// 当前登录用户更新信息
		}
	}
}
