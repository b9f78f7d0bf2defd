/*
 * Backs a ListView of explosion posts that pages data from the server, either for a chosen circle
 * or for the current user, and shows one empty-state row with a publish button when nothing is
 * loaded. refresh, setCircle and loadMore choose the request by mLoadMode and mCurrentPage, and
 * every request shares one response handler. That handler posts its row changes to the UI thread
 * through the pull-to-refresh frame, advances mCurrentPage and writes a non-empty first page to a
 * per-user file. Scrolling to near the end calls loadMore, where isLoading and isHasMore stop
 * overlapping requests and requests past the last page. Tapping a row opens the detail screen.
 */
package com.telnonor.client.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DetailExplosionActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.PageExplosionDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.listener.OnPublishListener;
import com.telnonor.client.listener.OnScrollEventListener;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.Byte_File_Object;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.ViewHolder;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExplosionAdapter extends BaseAdapter implements
		OnScrollListener, OnItemClickListener {

	private static final int DEFAULT_PAGE_SIZE = 20;

	public static final int LOAD_TYPE_REFRESH = 0;
	public static final int LOAD_TYPE_MORE = 1;

	public static final int LOAD_MODE_DEFAULT = 0;
	public static final int LOAD_MODE_CIRCLE = 1;
	public static final int LOAD_MODE_MY = 2;

	private Context mContext;

	private RevelationCircleDto mCurrentCircle;

	/**
	 * Page number the next request asks for, starting at 1; the success handler increments it
	 * after each page is shown, so after two loaded pages it is 3.
	 */
	private int mCurrentPage = 1;

	/**
	 * Holds mCurrentPage as it was when refresh last ran; refresh only reads it to decide whether
	 * to clear isShowEmpty.
	 */
	private int mLastPage = mCurrentPage;
	
	private View mFooterView;

	private List<ExplosionDto> mlist = new ArrayList<ExplosionDto>();

	private boolean isHasMore = true;
	
	/**
	 * When the list is empty, true makes getCount report one placeholder row (view type 0) and
	 * false makes it report none.
	 */
	private boolean isShowEmpty=true;

	private boolean isShowCircle = false;
	/**
	 * Set while a page request from loadMore is in flight so no second one is sent; cleared on
	 * success or failure.
	 */
	private boolean isLoading = false;
	private ListView mListView;
	private String mUserId;
	private int mLoadMode = LOAD_MODE_CIRCLE;
	private LayoutInflater mInflater;
	private PtrClassicFrameLayout mPtrFrame;

	private OnPublishListener mPubListener;

	/**
	 * Only item clicks are wired here: no footer, pull-to-refresh frame or scroll listener is set.
	 */
	public ExplosionAdapter(Context context, String userId, ListView listview) {
		mContext = context;
		mUserId = userId;
		mListView = listview;
		mListView.setOnItemClickListener(this);
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Full setup for paged loading: the footer is added hidden, and the adapter becomes the list's
	 * scroll listener so reaching the end calls loadMore.
	 */
	public ExplosionAdapter(Context context, String userId,
			PtrClassicFrameLayout ptrFrame, ListView listview) {
		mContext = context;

		mPtrFrame = ptrFrame;
		mUserId = userId;
		mFooterView=LayoutInflater.from(context)
				.inflate(R.layout.footer_load_more, null);
		mListView = listview;
		mFooterView.setVisibility(View.GONE);

		mListView.addFooterView(mFooterView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mInflater = LayoutInflater.from(mContext);

	}

	public void setShowCircle(boolean isShowCircle) {
		this.isShowCircle = isShowCircle;
	}

	@Override
	public int getCount() {
		// An empty list reports one row (the placeholder) if isShowEmpty is set, else zero; e.g. 0
		// rows with isShowEmpty true gives 1, and 5 rows gives 5.
		return mlist==null||mlist.size()==0?(isShowEmpty?1:0):mlist.size();	
	}

	@Override
	public ExplosionDto getItem(int position) {
		// Returns null for the placeholder row, which onItemClick uses to ignore taps on it.
		return mlist==null||mlist.size()==0?null:mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final int curType = getItemViewType(position);
		// Type 0 is the empty-state row; its button hands control to the publish listener if one
		// is set.
		if (curType == 0) {
			ViewHolder vh = ViewHolder.get(mContext, view, parent,
					R.layout.empty_explosion_item, position);
			vh.setOnClick(R.id.btn_empty, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPubListener != null) {
						mPubListener.startPublish();
					}

				}
			}).setText(R.id.btn_empty, R.string.text_empty_explosion);

			view = vh.getConvertView();

		} else {

			ViewHolder vh = ViewHolder.get(mContext, view, parent,
					R.layout.order_item_layout, position);
			ExplosionDto dto = mlist.get(position);
			if (dto != null) {
				vh.setText(R.id.tv_explosion_content, dto.getContent());

				vh.setText(R.id.tv_finish_time,
						String.format("日期 %s", dto.getFinishtime()));

				vh.setText(R.id.tv_bid, Util.formateNumber(dto.getBid()));
				vh.setText(R.id.tv_taker_count,
						String.format("抢单人数 %d", dto.getTaker()));

				if (isShowCircle) {
					vh.setText(R.id.tv_circle_name, dto.getCirlename())
							.setVisibility(R.id.tv_circle_name, View.VISIBLE);
				}
				// In the user's own mode each row takes the signed-in user's sex, which picks the
				// bar colour below.
				if(mLoadMode==LOAD_MODE_MY){
					dto.setSex(SBDApplication.getInstance().getCurrentUser().getSex());
				}

				// Status 0 colours the bottom bar blue when sex is "男" and pink otherwise; status
				// 1 makes it grey; other statuses set no background here.
				if (dto.getStatus() == 0) {
					if ("男".equals(dto.getSex())) {
						vh.setBackgroundResource(R.id.bottom_toolbar,
								R.drawable.content_bar_blue_bg);
					} else {
						vh.setBackgroundResource(R.id.bottom_toolbar,
								R.drawable.content_bar_pink_bg);
					}
				} else if (dto.getStatus() == 1) {
					vh.setBackgroundResource(R.id.bottom_toolbar,
							R.drawable.content_bar_gray_bg);
				} 

			}

			view = vh.getConvertView();
		}

		return view;
	}

	/**
	 * Restarts paging from page 1 and requests again by mode; the default mode sends nothing. It
	 * does not set isLoading. When the previous state was page 1 with rows shown, isShowEmpty is
	 * cleared.
	 */
	public void refresh() {
		mLastPage = mCurrentPage;
		mCurrentPage = 1;
		if(mLastPage==1&&mlist.size()!=0){
			isShowEmpty=false;
		}
		isHasMore = true;
		switch (mLoadMode) {
		case LOAD_MODE_CIRCLE:
			load(LOAD_TYPE_REFRESH, mCurrentPage);
			break;
		case LOAD_MODE_MY:
			loadUserExplosion(mCurrentPage);
			break;
		case LOAD_MODE_DEFAULT:
			break;

		}
	}

	/**
	 * loadType is not read; nothing is sent until a circle has been set.
	 */
	private void load(final int loadType, final int page) {

		if (mCurrentCircle != null) {
			SbdClient.getCircleExplosionById(mContext, mCurrentCircle.getId(),
					"1", page, DEFAULT_PAGE_SIZE, mReponseHandler);
		}

	}
	
	private void loadUserExplosion(final int page){
		SbdClient.getUserExplosion(mContext, "1", page,
				DEFAULT_PAGE_SIZE, mReponseHandler);
		
	}

	private HttpResponseHandler<PageExplosionDto> mReponseHandler = new HttpResponseHandler<PageExplosionDto>() {

		@Override
		public void onSuccess(final PageExplosionDto result) {
			final List<ExplosionDto> list = result.getContent();

			// A null or short page means no further pages: with a page size of 20, a reply of 20
			// rows keeps isHasMore true and one of 7 rows ends paging.
			if (list == null || list.size() < DEFAULT_PAGE_SIZE) {
				isHasMore = false;
			}
			// Only a non-empty first page is cached; in the user's own mode it is also handed to
			// the application object.
			if (mCurrentPage == 1
					&& list != null && list.size() > 0) {
				if(mLoadMode==LOAD_MODE_MY){
					SBDApplication.getInstance().setMyExplosion((ArrayList<ExplosionDto>)list);
				}
				// cache the first page on disk, under the mode and circle of the time it arrived
				final int mode = mLoadMode;
				final RevelationCircleDto circle = mCurrentCircle;
				TaskExecutor.executeTask(new Runnable() {

					@Override
					public void run() {
						try {
							File dir = SBDApplication.getInstance()
									.getMyFilesDir(mUserId + "/explosion/");
							File file=null;
							// The file is named <circle id>.dat for a circle, my.dat for the
							// user's own list and default.dat for the default mode, inside the
							// user's explosion folder; any old file is deleted before writing.
							switch (mode) {
							case LOAD_MODE_CIRCLE:
								file=new File(dir,circle.getId()+".dat");
								break;
							case LOAD_MODE_MY:
								file=new File(dir,"my.dat");
								break;
							case LOAD_MODE_DEFAULT:
								file=new File(dir,"default.dat");
								break;
							}
							
							if(file!=null){
								if (file.exists()) {
									file.delete();
								}
								byte[] bs = Byte_File_Object.getBytesFromObject(list);
								Byte_File_Object.getFileFromBytes(bs,
										file.getAbsolutePath());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}

			// mCurrentPage is read inside the posted runnable, so page 1 replaces the rows and
			// later pages append.
			mPtrFrame.post(new Runnable() {
				@Override
				public void run() {
					addExplosion(list, mCurrentPage == 1);
					mCurrentPage++;
					mPtrFrame.refreshComplete();
					isLoading = false;
					removeFooterView();
				}
			});
		}

		@Override
		public void onFailure(int code, String error) {
			// Clears loading without advancing mCurrentPage, so the next loadMore asks for the
			// same page again.
			mPtrFrame.refreshComplete();
			isLoading = false;
			removeFooterView();
			super.onFailure(code, error);
		}
	};

	/**
	 * Puts a single post at the top of the list; null is ignored.
	 */
	public void addExplosion(ExplosionDto dto) {
		if (dto != null) {
			mlist.add(0, dto);
			notifyDataSetChanged();
		}
	}

	/**
	 * Null data changes nothing; replacing the rows with an empty list turns the placeholder back
	 * on, so getCount reports one row.
	 */
	public void addExplosion(List<ExplosionDto> data, boolean isClear) {
		if (data != null) {
			if (isClear) {
				if(data.size()==0){
					isShowEmpty=true;
				}
				mlist.clear();
			}
			mlist.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Loads more once the last visible position is within two of the list's count, which
			// includes any footer; with 20 rows and the footer attached (count 21) that is
			// position 19 or later.
			if (view.getLastVisiblePosition() >= view.getCount()-2) {
				loadMore();
			}

			// Tells the scroll listener whether the list rests at its first position.
			if(mScrollListener!=null){
				if (view.getFirstVisiblePosition() == 0) {
					
					mScrollListener.onScrollTop(true);
				
				} else {
					mScrollListener.onScrollTop(false);
				}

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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter adapter = parent.getAdapter();
		// Reads through the list's own adapter, which can wrap this one together with the footer,
		// so positions line up; a null item such as the placeholder opens nothing.
		ExplosionDto dto = (ExplosionDto) adapter.getItem(position);

		if (dto != null) {
			Intent intent = new Intent(mContext, DetailExplosionActivity.class);
			intent.putExtra("explosion", dto);
			if (mLoadMode == LOAD_MODE_MY) {
				// 2 equals LOAD_MODE_MY and is passed as the detail screen's "mode" extra.
				intent.putExtra("mode", 2);
			}
			mContext.startActivity(intent);
		}
	}

	/**
	 * Removes the footer only when the list has footers, so a second call does nothing.
	 */
	public void removeFooterView() {

		if (mFooterView != null) {
			if (mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mFooterView);
			}
		}
	}
	/**
	 * Removes first so the footer is not attached twice.
	 */
	public void addFooterView() {
		removeFooterView();
		if (mListView != null&&mFooterView!=null) {
			mListView.addFooterView(mFooterView);
			
		}
	}

	/**
	 * Stores the current circle's id and name as JSON under "default_" plus the user id; commit
	 * writes synchronously, and any error is ignored.
	 */
	private void saveDefaultCircleId() {
		try {
			SharedPreferences.Editor editor = SBDApplication.getInstance().getPreferences().edit();
			JSONObject object=new JSONObject();
			object.put("id", mCurrentCircle.getId());
			object.put("name", mCurrentCircle.getName());
			editor.putString("default_" + mUserId, object.toString());
			editor.commit();
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Does nothing without a current circle.
	 */
	public void updateDefaultCircle(){
		if(mCurrentCircle!=null){
			saveDefaultCircleId();
			try{
				// The list is copied here, on the UI thread that changes it, and its first page is
				// kept in the in-memory cache by a worker thread, keyed by circle id.
				final ArrayList<ExplosionDto> shown=new ArrayList<ExplosionDto>(mlist);
				TaskExecutor.executeTask(new Runnable() {
					
					@Override
					public void run() {
						try{
							if(shown.size()>0){
								ArrayList<ExplosionDto> temp=shown;
								// Only the first 20 rows are cached: 45 shown rows keep 20 and 12
								// keep all 12, while an empty list caches nothing.
								if(shown.size()>20){
									temp=new ArrayList<ExplosionDto>(shown.subList(0, 20));
								}
								SBDApplication.getInstance().mCachedMap.put("explosion_"+mCurrentCircle.getId(),temp);
								
							}
						}catch(Exception ex){
							
						}
						
					}
				});
			}catch(Exception ex){
				
			}
		}
	}

	/**
	 * Compares by reference, so passing the same object does nothing. A new circle resets paging
	 * to page 1, switches to circle mode, clears the rows and hides the placeholder; with
	 * isAutoRefresh, the frame's autoRefresh is posted to run later on the UI thread.
	 */
	public void setCircle(RevelationCircleDto circle, boolean isAutoRefresh) {
		if (mCurrentCircle != circle) {			
			mCurrentCircle = circle;
			mCurrentPage = 1;
			mLoadMode = LOAD_MODE_CIRCLE;
			isHasMore = true;
			isLoading = false;
			if (isAutoRefresh) {
				mPtrFrame.post(new Runnable() {

					@Override
					public void run() {
						mPtrFrame.autoRefresh();
					}
				});
			}
			isShowEmpty=false;
			mlist.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Switches circle with automatic refresh.
	 */
	public void setCircle(RevelationCircleDto dto) {
		setCircle(dto, true);
	}

	@Override
	public int getItemViewType(int position) {
		// 0 only for the placeholder row; every data row is type 1, matching getViewTypeCount of
		// 2.
		return mlist==null||mlist.size()==0?(isShowEmpty?0:1):1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Changes only the mode; the page, rows and circle stay as they are until refresh or
	 * setCircle.
	 */
	public void setLoadMode(int loadMode) {
		mLoadMode = loadMode;
	}

	public void setOnPublishListener(OnPublishListener listener) {
		mPubListener = listener;
	}
	private OnScrollEventListener mScrollListener;
	public void setOnScrollEventListener(OnScrollEventListener listener){
		mScrollListener=listener;
	}
	
	
	/**
	 * Does nothing while a request is in flight, after the last page, or when no request can be
	 * sent (the default mode, or no circle yet). Otherwise it shows the footer and requests
	 * mCurrentPage.
	 */
	public void loadMore(){
		L.d("Load More( isLoading = "+isLoading+",isHasMore = "+isHasMore+")");
		// && binds tighter than ||, so this reads: not loading, more pages left, and either the
		// user's own mode or circle mode with a circle set.
		if (!isLoading && isHasMore && (mLoadMode == LOAD_MODE_MY || mLoadMode == LOAD_MODE_CIRCLE && mCurrentCircle != null)) {
			// The footer was hidden in the constructor and is detached after each page, so it is
			// made visible and reattached here.
			mFooterView.setVisibility(View.VISIBLE);
			addFooterView();
			isLoading=true;
			switch (mLoadMode) {
			case LOAD_MODE_CIRCLE:
				load(LOAD_TYPE_REFRESH, mCurrentPage);
				break;
			case LOAD_MODE_MY:
				loadUserExplosion(mCurrentPage);
			}
		}
		
		
	}
}
