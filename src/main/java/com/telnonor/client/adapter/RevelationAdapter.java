/*
 * Shows pages of RevelationDto rows in a ListView and fetches them through SbdClient in one of
 * three load modes: default, a chosen circle, or the user's own. refresh(), loadMore(),
 * setCircle() and setSortMode() adjust the shared paging fields (mCurrentPage, mLastPage,
 * isLoading, isHasMore, isShowEmpty) and then start a request whose answer goes to
 * mReponseHandler. That handler caches the first page to disk on a background task and posts to
 * the UI thread to apply rows and advance the page. Favor and hate buttons change a row locally
 * first, and comment() undoes the change if the server rejects it. The paging paths use mPtrFrame
 * and mFooterView, which only the four-argument constructor sets.
 */
package com.telnonor.client.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.activity.DetailRevelationActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PageRevelationDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.listener.OnPublishListener;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ShareModel;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.Byte_File_Object;
import com.telnonor.client.widget.RevelationHeaderView;
import com.telnonor.client.widget.UMShareDialog;
import com.telnonor.client.widget.ViewHolder;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Both constructors install this adapter as the ListView's item click listener; only the
 * four-argument one also installs it as the scroll listener.
 */
public class RevelationAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * Sent as the page size with every request. A page that comes back with fewer rows ends
	 * paging, and updateDefaultCircle copies at most this many rows.
	 */
	private static final int DEFAULT_PAGE_SIZE = 20;

	private static final String TAG = RevelationAdapter.class.getSimpleName();
	private Activity mContext;
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * Next page to request. It starts at 1 and grows by one each time a page is applied. After
	 * pages 1 and 2 it is 3.
	 */
	private int mCurrentPage = 1;
	/**
	 * Holds the page number from before a refresh, so a failed refresh can restore it.
	 */
	private int mLastPage = mCurrentPage;
	private List<RevelationDto> mlist = new ArrayList<RevelationDto>();
	private LayoutInflater mInflater;
	/**
	 * Blocks loadMore while a request is running; it is set in loadMore and cleared when the
	 * response is handled on the UI thread.
	 */
	private boolean isLoading = false;
	private boolean isHasMore = true;
	private View mFooterView;
	DisplayImageOptions options;
	private int mSortMode = SORT_MODE_HOT;
	private int mLoadMode = LOAD_MODE_DEFAULT;
	private ListView mListView;
	private String mUserId;
	private RevelationCircleDto mCurrentCircle;
	private UMShareDialog mShareBox;
	private OnLoadCircleListener mLoadCircleListener;
	private boolean isShowCircle = false;
	/**
	 * When true and the list is empty, a single placeholder row is shown. It is turned off while a
	 * reload is pending so that a cleared list stays blank.
	 */
	private boolean isShowEmpty = true;
	private int mClickPosition = -1;
	private RevelationHeaderView.OnPhotoClickListener mListener;
	private OnPublishListener mPubListener;

	public static final int LOAD_MODE_DEFAULT = 0;
	public static final int LOAD_MODE_CIRCLE = 1;
	public static final int LOAD_MODE_MY = 2;

	public static final int SORT_MODE_HOT = 0;
	public static final int SORT_MODE_TIME = 1;

	public static final int LOAD_TYPE_REFRESH = 0;
	public static final int LOAD_TYPE_MORE = 1;

	/**
	 * One handler serves all three load modes. Fields such as mCurrentPage and mLoadMode are read
	 * when the response arrives, not when the request was sent.
	 */
	private HttpResponseHandler<PageRevelationDto> mReponseHandler = new HttpResponseHandler<PageRevelationDto>() {
		@Override
		public void onSuccess(PageRevelationDto result) {
			final List<RevelationDto> list = result.getContent();
			// With 20 rows, paging continues. With 7 rows or a null list, isHasMore becomes false
			// and loadMore stops asking.
			if (list == null || list.size() < DEFAULT_PAGE_SIZE) {
				isHasMore = false;
			}
			// Only a non-empty first page updates the circle or the cache.
			if (mCurrentPage == 1 && list != null && list.size() > 0) {
				// In default mode the first row's circle becomes the current circle, is saved to
				// preferences and is reported. This happens only when a circle listener is set.
				if (mLoadMode == LOAD_MODE_DEFAULT) {
					if (mLoadCircleListener != null) {
						RevelationDto d = list.get(0);
						mCurrentCircle = new RevelationCircleDto();
						mCurrentCircle.setId(d.getCirleid());
						mCurrentCircle.setName(d.getCirlename());
						saveDefaultCircleId();
						mLoadCircleListener.onLoadCircle(mCurrentCircle);
					}
				} else if (mLoadMode == LOAD_MODE_MY) {
					// In my mode the first page is also handed to the application object.
					SBDApplication.getInstance().setMyRevalation(
							(ArrayList<RevelationDto>) list);
				}
				// The first page is cached off the UI thread, replacing any earlier file. The name
				// follows the mode: circle_<id>.dat, my.dat or default.dat. The mode and circle are
				// taken when the task is queued, so a later switch does not rename the page.
				final int mode = mLoadMode;
				final RevelationCircleDto circle = mCurrentCircle;
				TaskExecutor.executeTask(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Cache files are kept per user, under the user id's revelation
							// folder.
							File dir = SBDApplication.getInstance().getMyFilesDir(mUserId + "/revelation/");
							File cacheFile = null;
							switch (mode) {
							case RevelationAdapter.LOAD_MODE_CIRCLE:
								cacheFile = new File(dir, "circle_" + circle.getId() + ".dat");
								break;
							case RevelationAdapter.LOAD_MODE_MY:
								cacheFile = new File(dir, "my.dat");
								break;
							case RevelationAdapter.LOAD_MODE_DEFAULT:
								cacheFile = new File(dir, "default.dat");
								break;
							default :
								break;
							}
							// An unknown mode leaves cacheFile null, so nothing is written.
							if(cacheFile != null){
								if(cacheFile.exists()){
									cacheFile.delete();
								}
								// The list is serialized by Byte_File_Object and written to the
								// file path. Any exception is printed and dropped, so the shown
								// list is not affected.
								byte[] bs = Byte_File_Object.getBytesFromObject(list);
								Byte_File_Object.getFileFromBytes(bs, cacheFile.getAbsolutePath());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// List changes and the page counter run on the UI thread through post, which keeps
			// them in order with the adapter's other UI-thread calls.
			mPtrFrame.post(new Runnable() {
				@Override
				public void run() {
					// A page-1 response replaces the rows and any later page appends. After a
					// refresh, page 1 replaces the list, the page becomes 2, and the next loadMore
					// asks for 2.
					addRevelation(list, mCurrentPage == 1);
					mCurrentPage++;
					mPtrFrame.refreshComplete();
					isLoading = false;
					removeFooterView();
				}
			});
		}

		@Override
		public void onFailure(int code, String error) {
			mPtrFrame.post(new Runnable() {
				@Override
				public void run() {
					// A failure turns the placeholder back on. If the failed request was a
					// refresh, the page is restored, for example back to 3, so loading more
					// continues where it was. A failed load-more keeps its page, so the next call
					// retries it.
					isShowEmpty = true;
					if (mCurrentPage == 1) {
						mCurrentPage = mLastPage;
					}
					mPtrFrame.refreshComplete();
					isLoading = false;
					removeFooterView();
				}
			});
		}
	};

	/**
	 * This constructor adds no pull frame, footer or scroll listener, so refresh, loadMore and
	 * setCircle, which use them, are meant for the other constructor.
	 */
	public RevelationAdapter(Activity context, String uid, ListView lv) {
		mContext = context;
		mUserId = uid;
		mListView = lv;
		mListView.setOnItemClickListener(this);
		mInflater = LayoutInflater.from(mContext);
		options = AppUtils.getPhotoOptions();
	}

	public RevelationAdapter(Activity context, String uid,
			PtrClassicFrameLayout ptr, ListView ls) {
		mContext = context;
		mPtrFrame = ptr;
		mUserId = uid;
		// The footer starts hidden and attached. loadMore shows and re-adds it, and each response
		// removes it.
		mFooterView = LayoutInflater.from(context).inflate(
				R.layout.footer_load_more, null);
		mListView = ls;
		mFooterView.setVisibility(View.GONE);
		mListView.addFooterView(mFooterView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mInflater = LayoutInflater.from(mContext);
		options = AppUtils.getPhotoOptions();
	}

	public void setShowCircle(boolean isShowCircle) {
		this.isShowCircle = isShowCircle;
	}

	@Override
	public int getCount() {
		// An empty list gives 1 row, the placeholder, when isShowEmpty is true, and 0 rows
		// otherwise.
		return ((mlist == null || mlist.size() == 0) && isShowEmpty) ? 1 : mlist.size();
	}

	@Override
	public RevelationDto getItem(int position) {
		// Returns null for the placeholder row.
		return (mlist == null || mlist.size() == 0) ? null : mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * With isUpdateAll false only the four counts and the favor icon are redrawn. With true, the
	 * circle name, the text and the first photo are also bound.
	 */
	private void updateViewHolder(RevelationDto dto, ViewHolder holder,
			boolean isUpdateAll) {
		holder.setText(R.id.tv_comment, dto.getComment() + "");
		holder.setText(R.id.tv_favor, dto.getExpect() + "");
		holder.setText(R.id.tv_hate, dto.getBored() + "");
		holder.setText(R.id.tv_share, dto.getShare() + "");
		if (dto.getIsexpect() == 1) {
			holder.setImageResource(R.id.iv_card_favor, R.drawable.red_love);
		} else {
			holder.setImageResource(R.id.iv_card_favor, R.drawable.love);
		}
		if (isUpdateAll) {
			ImageView picView = holder.getView(R.id.iv_pic);
			holder.setText(R.id.tv_circle_name, dto.getCirlename());
			holder.setText(R.id.tv_revelation_content, dto.getContent());
			if (dto.getPhotos() == null || dto.getPhotos().size() == 0) {
				picView.setVisibility(View.GONE);
			} else {
				// A fixed image is set before the asynchronous load, so a recycled view does not
				// keep showing the previous row's photo.
				picView.setImageResource(R.drawable.action_bar_logo);
				ImageLoader.getInstance().displayImage(
						dto.getPhotos().get(0).getUrl(), picView, options);
				picView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Type 0 is the placeholder and type 1 is a revelation row. This must match
		// getItemViewType and getViewTypeCount for view recycling to work.
		int type = getItemViewType(position);
		View rowView;
		if (type == 0) {
			ViewHolder holder = ViewHolder.get(mContext, convertView, parent,
					R.layout.empty_item, position);
			// The placeholder's button asks the publish listener, if one is set, to start
			// publishing.
			holder.setOnClick(R.id.btn_empty, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPubListener != null) {
						mPubListener.startPublish();
					}
				}
			});

			rowView = holder.getConvertView();
		} else {
			ViewHolder holder = ViewHolder.get(mContext, convertView, parent,
					R.layout.circle_list_item, position);
			if (isShowCircle) {
				holder.setVisibility(R.id.tv_circle_name, View.VISIBLE);
			}
			final RevelationDto dto = mlist.get(position);
			if (dto != null) {
				updateViewHolder(dto, holder, true);
				// One listener serves all four buttons and dispatches on the view id. It reads
				// mlist at click time, so an item replaced by updateSingleItem is the one acted
				// on.
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RevelationDto dto = mlist.get(position);
						switch (v.getId()) {
						case R.id.tv_share:
							share(dto);
							break;
						case R.id.tv_comment:
							startDetailActivity(dto, true);
							break;
						case R.id.btn_card_favor:
							// For an interactive item the flag, count and icon change at once, the
							// photo listener gets option 3, and comment(3) undoes the change on
							// failure. Otherwise a toast names the reaction already given, with
							// the bored check first.
							if (dto.isInteractive()) {
								dto.setIsexpect(1);
								dto.setExpect(dto.getExpect() + 1);
								holder.setText(R.id.tv_favor,
										String.valueOf(dto.getExpect()));
								holder.setText(R.id.tv_favor,
										String.valueOf(dto.getExpect()));
								holder.setImageResource(R.id.iv_card_favor,
										R.drawable.red_love);
								if (mListener != null) {
									mListener.onOptionClick(
											holder.getView(R.id.iv_card_favor),
											3);
								}
								comment(3, dto);
							} else {
								if (dto.getIsbored() == 1) {
									Toast.makeText(mContext,
											R.string.already_borded,
											Toast.LENGTH_SHORT).show();
								} else if (dto.getIsexpect() == 1) {
									Toast.makeText(mContext,
											R.string.already_expect,
											Toast.LENGTH_SHORT).show();
								}
							}
							break;
						case R.id.btn_card_hate:
							// Hate works like favor with type 4: it raises the bored count, but no
							// icon is swapped.
							if (dto.isInteractive()) {
								dto.setIsbored(1);
								dto.setBored(dto.getBored() + 1);
								holder.setText(R.id.tv_hate,
										String.valueOf(dto.getBored()));
								if (mListener != null) {
									mListener.onOptionClick(
											holder.getView(R.id.iv_card_hate),
											4);
								}
								comment(4, dto);
							} else {
								if (dto.getIsbored() == 1) {
									Toast.makeText(mContext,
											R.string.already_borded,
											Toast.LENGTH_SHORT).show();
								} else if (dto.getIsexpect() == 1) {
									Toast.makeText(mContext,
											R.string.already_expect,
											Toast.LENGTH_SHORT).show();
								}
							}
							break;
						default:
							break;
						}
					}
				};

				// In my mode the buttons get no listener, so tapping them does nothing.
				if (mLoadMode != LOAD_MODE_MY) {
					holder.setOnClick(R.id.tv_comment, listener)
							.setOnClick(R.id.tv_share, listener)
							.setOnClick(R.id.btn_card_favor, listener)
							.setOnClick(R.id.btn_card_hate, listener);
				}
			}
			rowView = holder.getConvertView();
		}
		return rowView;
	}

	/**
	 * Null data is ignored. With isClear the rows are replaced, and an empty replacement brings
	 * the placeholder back.
	 */
	public void addRevelation(List<RevelationDto> data, boolean isClear) {
		if (data != null) {
			if (isClear) {
				if (data.size() == 0) {
					isShowEmpty = true;
				}
				mlist.clear();
			}
			mlist.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
	}

	/**
	 * The comment button opens the detail screen with isComment true and a row click opens it with
	 * false. The edited item comes back through onActivityResult.
	 */
	private void startDetailActivity(RevelationDto dto, boolean isComment) {
		if (dto != null) {
			Intent intent = new Intent(mContext, DetailRevelationActivity.class);
			intent.putExtra("revelation", dto);
			intent.putExtra("isComment", isComment);
			mContext.startActivityForResult(intent, RevelationActivity.DETAIL_REVELATION_REQUEST_CODE);
			mContext.overridePendingTransition(R.anim.hold,
					R.anim.slide_out_left);
		}
	}

	/**
	 * Starts again from page 1 and keeps the old page in mLastPage. The placeholder is hidden only
	 * if the old page was 1 and rows are already shown. isLoading is left unchanged.
	 */
	public void refresh() {
		mLastPage = mCurrentPage;
		mCurrentPage = 1;
		if (mLastPage == 1 && mlist.size() != 0) {
			isShowEmpty = false;
		}
		isHasMore = true;
		switch (mLoadMode) {
		case LOAD_MODE_DEFAULT:
			load(mSortMode, mCurrentPage);
			break;
		case LOAD_MODE_CIRCLE:
			loadCircle(mSortMode, mCurrentPage);
			break;
		case LOAD_MODE_MY:
			loadMyRevelation(mCurrentPage);
			break;
		default:
			break;
		}
	}

	public void setLoadMode(int mode) {
		mLoadMode = mode;
	}

	private void load(int mode, int page) {
		// The sort mode is sent as its decimal string, "0" or "1".
		SbdClient.getUserDefaultCircle(mContext, mUserId, mode + "", page,
				DEFAULT_PAGE_SIZE, mReponseHandler);
	}

	public void loadMore() {
		L.d("Load More( isLoading = " + isLoading + ",isHasMore = "
				+ isHasMore + ")");
		// The call does nothing while a request is running or after a short page. Otherwise the
		// footer is shown and mCurrentPage is requested.
		if (!isLoading && isHasMore) {
			mFooterView.setVisibility(View.VISIBLE);
			addFooterView();
			isLoading = true;
			switch (mLoadMode) {
			case LOAD_MODE_DEFAULT:
				load(mSortMode, mCurrentPage);
				break;
			case LOAD_MODE_CIRCLE:
				loadCircle(mSortMode, mCurrentPage);
				break;
			case LOAD_MODE_MY:
				loadMyRevelation(mCurrentPage);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Near the end of the list: fetch the next page
			if (view.getLastVisiblePosition() >= view.getCount() - 2) {
				loadMore();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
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

	public int getSortMode() {
		return mSortMode;
	}

	/**
	 * Choosing the current mode again does nothing. Otherwise the rows are cleared without a
	 * placeholder, so the list stays blank until the new order arrives from page 1.
	 */
	public void setSortMode(int mode) {
		if (mSortMode != mode) {
			if (mlist != null) {
				mlist.clear();
				isShowEmpty = false;
				notifyDataSetChanged();
			}
			mSortMode = mode;
			refresh();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The placeholder row does not open the detail screen. The item is taken from the parent's
		// adapter, so position is resolved by whatever adapter the ListView wraps this one in.
		if (mlist != null && mlist.size() > 0) {
			RevelationDto dto = (RevelationDto) parent.getAdapter().getItem(
					position);
			startDetailActivity(dto, false);
		}
	}

	public void removeFooterView() {
		// The footer is removed only when the ListView reports at least one footer.
		if (mFooterView != null && mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	public void addFooterView() {
		// Removing first keeps the footer from being attached twice.
		removeFooterView();
		if (mListView != null && mFooterView != null) {
			mListView.addFooterView(mFooterView);
		}
	}

	public void setCircle(RevelationCircleDto dto) {
		// The circles are compared by reference, so a different object with the same id still
		// reloads. The refresh is posted, so it runs after the list is cleared below.
		if (mCurrentCircle != dto) {
			mCurrentCircle = dto;
			mCurrentPage = 1;
			mLoadMode = LOAD_MODE_CIRCLE;
			isHasMore = true;
			isLoading = false;
			mPtrFrame.post(new Runnable() {

				@Override
				public void run() {
					mPtrFrame.autoRefresh();
				}
			});
			isShowEmpty = false;
			mlist.clear();
			notifyDataSetChanged();
		}
	}

	public void onActivityResult(RevelationDto dto) {
		updateSingleItem(dto);
	}

	public void updateSingleItem(RevelationDto dto) {
		// RevelationDto's equals decides which row is replaced.
		if (dto != null && mlist.contains(dto)) {
			int index = mlist.indexOf(dto);
			// The returned copy replaces the row's item, so later binds and the row's buttons use it.
			mlist.set(index, dto);
			// The child index is the list position, after any header rows, minus the first visible
			// position. A row off screen has no child and shows the item when it is bound again.
			// Only counts and the favor icon are redrawn; text and photo stay as they are.
			View v = mListView
					.getChildAt(index + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
			ViewHolder holder = v == null ? null : (ViewHolder) v.getTag();
			if (holder != null) {
				updateViewHolder(dto, holder, false);
			}
		}
	}

	public void setOnLoadCircleListener(OnLoadCircleListener listener) {
		mLoadCircleListener = listener;
	}

	/**
	 * Receives the circle that default mode takes from the first row of page 1.
	 */
	public static interface OnLoadCircleListener {
		public void onLoadCircle(RevelationCircleDto circle);
	}

	public void setOnPhotoClickListener(
			RevelationHeaderView.OnPhotoClickListener mListener) {
		this.mListener = mListener;
	}

	private void comment(final int type, final RevelationDto dto) {
		// Sends a reaction of the given type for the item. For types 3 and 4 a code other than
		// "00", or a failed request, undoes the local flag and count change. Type 5, sent after
		// sharing, has nothing to undo.
		SbdClient.comment(mContext, mUserId, dto.getId(), "", type,
				new HttpResponseHandler<ResultDto>() {
					@Override
					public void onSuccess(ResultDto result) {
						if (!"00".equals(result.getCode())) {
							switch (type) {
							case 3:
								dto.setIsexpect(0);
								dto.setExpect(dto.getExpect() - 1);
								break;
							case 4:
								dto.setIsbored(0);
								dto.setBored(dto.getBored() - 1);
								break;
							default:
								break;
							}
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(int code, String error) {
						switch (type) {
						case 3:
							dto.setIsexpect(0);
							dto.setExpect(dto.getExpect() - 1);
							break;
						case 4:
							dto.setIsbored(0);
							dto.setBored(dto.getBored() - 1);
							break;
						default:
							break;
						}
						super.onFailure(code, error);
					}

				});
	}

	private void loadMyRevelation(int page) {
		SbdClient.getUserRevelation(mContext, "1", page, DEFAULT_PAGE_SIZE,
				mReponseHandler);
	}

	private void loadCircle(int mode, int page) {
		// Needs mCurrentCircle to be set, as setCircle does before switching to this mode.
		SbdClient.getCircleRevelationById(mContext, mCurrentCircle.getId(),
				mode + "", page, DEFAULT_PAGE_SIZE, mReponseHandler);
	}

	/**
	 * One post listener is reused. setRevelation is called before each dialog is shown, so the
	 * result is applied to the item shared last.
	 */
	private UMSnsPostListener mSnsPostListener = new UMSnsPostListener();

	private void share(RevelationDto dto) {
		if (dto != null) {
			ShareModel model = new ShareModel();
			model.setShareName("ShareRevalation");
			model.setText(dto.getContent());
			model.setTitle("说不得");
			model.setUrl("http://fusion.qq.com/cgi-bin/qzapps/unified_jump?appid=YOUR_APP_ID&from=mqq&actionFlag=0&params=pname%3Dcom.sbd.client%26versioncode%3D2%26actionflag%3D0%26channelid%3D");
			mSnsPostListener.setRevelation(dto);
			// The dialog is created once and then reused with each new share model.
			if (mShareBox == null) {
				mShareBox = new UMShareDialog(mContext, model, mSnsPostListener);
			} else {
				mShareBox.setShareModel(model);
			}
			mShareBox.show();
		}
	}

	private class UMSnsPostListener implements SocializeListeners.SnsPostListener {

		private RevelationDto mDto;

		@Override
		public void onStart() {

		}

		public void setRevelation(RevelationDto dto) {
			mDto = dto;
		}

		@Override
		public void onComplete(SHARE_MEDIA share_media, int code,
				SocializeEntity socializeEntity) {
			// A code of 200 counts as success and also sends reaction 5 for the shared item. Any
			// other code only shows the failure toast.
			if (code == 200) {
				Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				comment(5, mDto);
			} else {
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean isHasMore() {
		return isHasMore;
	}

	public void setIsHasMore(boolean isHasMore) {
		this.isHasMore = isHasMore;
	}

	/**
	 * The host activity must forward its results here so the SSO handler that matches requestCode
	 * can finish sign-in for sharing.
	 */
	public void onShareActivityResult(int requestCode, int resultCode, Intent data) {
		if (mShareBox != null && mShareBox.getUMSocialService() != null) {
			UMSsoHandler ssoHandler = mShareBox.getUMSocialService()
					.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	public void addPublishRevlation(RevelationDto dto) {
		// A newly published item goes to the top and the list scrolls there; a non-empty list also
		// hides the placeholder.
		mlist.add(0, dto);
		notifyDataSetChanged();
		mListView.setSelection(0);
	}

	/**
	 * Stores the circle as JSON with id and name under the key default_ plus the user id. commit
	 * writes it at once, and errors are ignored.
	 */
	private void saveDefaultCircleId() {
		try {
			SharedPreferences.Editor editor = SBDApplication.getInstance().getPreferences()
					.edit();
			JSONObject result = new JSONObject();
			result.put("id", mCurrentCircle.getId());
			result.put("name", mCurrentCircle.getName());
			editor.putString("default_" + mUserId, result.toString());
			editor.commit();
		} catch (Exception e) {
		}
	}

	public void updateDefaultCircle() {
		// The in-memory "default" entry is dropped first. An existing circle cache file is renamed
		// to default.dat. Otherwise the file is written from the first page (up to 20 rows) of
		// mlist, copied here on the UI thread that changes mlist.
		SBDApplication.getInstance().mCachedMap.remove("default");
		// Nothing is saved or cached when no circle has been chosen.
		if (mCurrentCircle != null) {
			saveDefaultCircleId();
			try {
				File dir = SBDApplication.getInstance().getMyFilesDir(
						mUserId + "/revelation/");
				File cacheFile = new File(dir, "circle_"
						+ mCurrentCircle.getId() + ".dat");
				final File dFile = new File(dir, "default.dat");
				if(dFile.exists()){
					dFile.delete();
				}
				if (cacheFile.exists()) {
					// After the rename the circle's own cache file no longer exists.
					cacheFile.renameTo(dFile);
				} else {
					final ArrayList<RevelationDto> list = new ArrayList<RevelationDto>(mlist.subList(0, Math.min(mlist.size(), DEFAULT_PAGE_SIZE)));
					TaskExecutor.executeTask(new Runnable() {
						
						@Override
						public void run() {
							try {
								// An empty list leaves both the in-memory entry and the file
								// unset.
								if (list.size() > 0) {
									SBDApplication.getInstance().mCachedMap.put("default", list);
									byte[] bs = Byte_File_Object.getBytesFromObject(list);
									Byte_File_Object.getFileFromBytes(bs, dFile.getAbsolutePath());
								}
							} catch (Exception e) {
							}
						}
					});
				}
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Must use the same test as getCount so that the single placeholder row gets type 0.
		return ((mlist == null || mlist.size() == 0) && isShowEmpty) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * The placeholder's publish button calls this listener.
	 */
	public void setOnPublishListener(OnPublishListener listener) {
		this.mPubListener = listener;
	}
}
