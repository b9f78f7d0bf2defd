/*
 * Shows a pull-to-refresh list of explosion entries for one circle, and lets the user publish to
 * it, switch to another circle, switch back, or make it the default. onCreate reads the current
 * user first and stops if there is none. It then sets up the refresh frame and the adapter, and
 * loadDefaultCircle fills the list from the application's cache before an automatic refresh.
 * mCircle, mUser and mMyUid are shared by the popup menu, the network callback and
 * onActivityResult, which swaps in a circle picked on the search screen. Scroll reports from the
 * adapter decide whether coming back to this screen triggers a refresh.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.ExplosionAdapter;
import com.telnonor.client.adapter.RevelationMenuAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.listener.OnPublishListener;
import com.telnonor.client.listener.OnScrollEventListener;
import com.telnonor.client.widget.SBDAlertDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

/**
 * 爆炸部分主界面
 */
public class ExplosionActivity extends BaseFragmentActivity implements View.OnClickListener,OnPublishListener,OnScrollEventListener {
	/**
	 * 标题栏右侧按钮，点击会弹出选择框
	 */
	private View btnRight;
	private View mTitleRight;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; a result for
	 * SHOW_DETAIL_REQUEST_CODE falls to the default branch there.
	 */
	public final static int PUBLISH_ORDER_REQUESTION_CODE = 2001;
	public final static int SEARCH_CIRCLE_REQUEST_CODE = 2002;
	public final static int SHOW_DETAIL_REQUEST_CODE = 2003;
	
	/**
	 * Built by createPopupWindow on first use and reused afterwards, so its menu adapter keeps the
	 * show-my-circle state between openings.
	 */
	private PopupWindow mPopupWindow;
	private RevelationMenuAdapter mMenuAdapter;
	private ExplosionAdapter mAdapter;

	private PtrClassicFrameLayout mPtrFrame;
	private ListView mOrderListView;

	/**
	 * Circle now shown: it starts as the user's default circle and is replaced by a circle picked
	 * on the search screen, while mUser keeps the default's id.
	 */
	private RevelationCircleDto mCircle;
	private TextView mCircleNameView;
	/**
	 * Empty until loadUser succeeds; it is also part of the preference key that records whether
	 * the set-default dialog is shown.
	 */
	protected String mMyUid = "";
	private UserDto mUser = null;
	// 菜单项目图标
	private int[] mMenuIcons = { R.drawable.menu_pub_order,
			R.drawable.menu_user_order, R.drawable.menu_notice,
			R.drawable.menu_setting_circle ,R.drawable.menu_other_circle,R.drawable.menu_my_circle};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置主界面布局资源
		setContentView(R.layout.activity_explosion);
		
		// 得到圈子名字控件
		mCircleNameView = (TextView)findViewById(R.id.tv_circle_title);
		
		// 设置默认圈子；没有用户时页面已关闭，不再初始化
		loadUser();
		// finish does not end onCreate, so without this return the code below would run with mUser
		// and mCircle null.
		if (isFinishing()) {
			return;
		}
		btnRight = findViewById(R.id.ll_title_right);
		btnRight.setVisibility(View.VISIBLE);
		mTitleRight = findViewById(R.id.title_right);
		btnRight.setOnClickListener(this);

		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A pull starts updateData, and a pull is accepted only when PtrDefaultHandler finds the
		// list content scrolled to its top.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				updateData();
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		
		// The pull needs 1.7 resistance and 1.2 times the header height to trigger; the refresh
		// starts on release, not while pulling, and the header stays visible while it runs.
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);

		mOrderListView = (ListView) findViewById(R.id.lv_order);
		// mCircle is already set at this point because loadUser ran above.
		mAdapter = new ExplosionAdapter(this, mMyUid,mPtrFrame, mOrderListView);
		mAdapter.setCircle(mCircle,false);
		mAdapter.setOnPublishListener(this);
		mAdapter.setOnScrollEventListener(this);
		mOrderListView.setAdapter(mAdapter);
		
		//设置默认圈子，加载信息
		loadDefaultCircle();
	}
	/**
	 * Builds mCircle from the current user's default circle id and name, stores it as the
	 * application default and shows its name, or calls finish when the user or its id is missing.
	 * loadDefaultCircle calls it again, so each call also resets mCircle to the default.
	 */
	private void loadUser(){
		mUser = SBDApplication.getInstance().getCurrentUser();
		if(mUser == null || mUser.getId() == null){
			finish();
		}else{
			mMyUid = mUser.getId();
			
			mCircle = new RevelationCircleDto();
			mCircle.setId(mUser.getCircleid());
			mCircle.setName(mUser.getCirclename());
			
			//保存默认圈子
			SBDApplication.getInstance().setDefaultCircle(mCircle);
			mCircleNameView.setText(mCircle.getName());
		}
	}
	/**
	 * 设置默认圈子，初始化数据
	 */
	@SuppressWarnings("unchecked")
	private void loadDefaultCircle(){
		
		// Cached entries of the default circle, stored under "explosion_" plus its id; the value
		// is null when nothing is cached.
		ArrayList<ExplosionDto> list = (ArrayList<ExplosionDto>) SBDApplication.getInstance().mCachedMap.get("explosion_"+mUser.getCircleid());
		// Reverts mCircle and the adapter to the default circle; menu item 5 relies on this to
		// switch back from another circle.
		loadUser();
		mAdapter.setCircle(mCircle, false);
		
		// With a non-empty cached list, the adapter shows it at once and its current page is set
		// to 2. The header is then not kept during the refresh that follows.
		if(list != null && list.size()>0){
			mAdapter.setLoadMode(ExplosionAdapter.LOAD_MODE_CIRCLE);
			mAdapter.addExplosion(list, true);
			mAdapter.setCurrentPage(2);
			mPtrFrame.setKeepHeaderWhenRefresh(false);
		}
		// autoRefresh is posted to run 100 ms later instead of being called directly; it ends in
		// onRefreshBegin and so in updateData.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);
	}
	/**
	 * 更新爆炸信息
	 */
	private void updateData(){
		// Guards against calls made before onCreate has built the adapter; the adapter does the
		// actual reload.
		if(mAdapter!=null){
			mAdapter.refresh();
		}
	}
	/**
	 * 创建popupwindow
	 */
	private void createPopupWindow() {
		if (mPopupWindow == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.pop_menu_layout, null);
			ListView list = (ListView) view.findViewById(R.id.lv_menu);
			mMenuAdapter = new RevelationMenuAdapter(this,
					R.array.menu_explosion, mMenuIcons);
			list.setAdapter(mMenuAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Menu positions follow R.array.menu_explosion and mMenuIcons: 0 publish, 1 my
					// explosions, 2 help, 3 set default, 4 pick another circle, 5 back to my
					// circle. Any other position only toasts its text.
					mPopupWindow.dismiss();
					switch (position) {
					case 0:
						startPublish();
						break;
					case 1://我的爆炸
						Intent myExplosionIntent = new Intent(ExplosionActivity.this,UserExplosionActivity.class);
						startActivity(myExplosionIntent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
						break;
					case 2:// 帮助
						Intent intent = new Intent(ExplosionActivity.this,
								WebViewActivity.class);
						intent.putExtra("login_type", "html");
						intent.putExtra("url", "file:///android_asset/notice.html");
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
						break;
					case 3://设置为默认圈子
						// The confirm dialog shows until the user answers it once, with either
						// button; the flag is stored per user id and defaults to true.
						boolean isShowDialog = SBDApplication.getInstance().getPreferences().getBoolean("setdefault_" + mMyUid, true);
						if(isShowDialog){
							final SBDAlertDialog dialog = new SBDAlertDialog(ExplosionActivity.this);
							dialog.show();
							dialog.setMessage("您确定要设置成默认圈子吗").setPositive("是", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										setHideDialog();
										dialog.dismiss();
										updateDefaultCircle();
									}
								}).setNegative("否", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										setHideDialog();
										dialog.dismiss();
									}
								});
						}else{
							updateDefaultCircle();
						}
						break;
					case 4://选择其他圈子
						Intent searchIntent = new Intent(ExplosionActivity.this,SearchCircleActivity.class);
						searchIntent.putExtra("mode", 2);
						// The chosen circle comes back in onActivityResult under
						// SEARCH_CIRCLE_REQUEST_CODE.
						startActivityForResult(searchIntent, SEARCH_CIRCLE_REQUEST_CODE);
						overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
						break;
					case 5://切换回我所在朋友圈
						// Restores the default circle, its title and its list, then hides this
						// menu entry.
						loadDefaultCircle();
						if(mMenuAdapter!=null){
							mMenuAdapter.showMyCircleMenu(false);
						}
						break;
					default:
						Toast.makeText(ExplosionActivity.this,
								mMenuAdapter.getItem(position),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			mPopupWindow = new PopupWindow(view,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A focusable popup with outside touch and a background drawable closes on a tap
			// outside it or on back.
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.transparent));
		}
	}
	/**
	 * 设置弹出框不再显示
	 */
	private void setHideDialog(){
		// Writes the per-user flag that menu case 3 reads; commit writes it synchronously.
		SharedPreferences.Editor editor = SBDApplication.getInstance().getPreferences().edit();
		editor.putBoolean("setdefault_" + mMyUid, false);
		editor.commit();
	}
	/**
	 * 设置默认圈子
	 */
	private void updateDefaultCircle(){
		// Sends mCircle as the new default for mMyUid. When mCircle is null, nothing is sent.
		if(mCircle!=null){
			SbdClient.setDefaultRevelation(this, mMyUid, mCircle.getId(), new HttpResponseHandler<ResultDto>() {
				@Override
				public void onSuccess(ResultDto result) {
					// Only result code "00" counts as success; any other code shows a failure
					// toast.
					if("00".equals(result.getCode())){
						// 保存默认圈子
						SBDApplication.getInstance().setDefaultCircle(mCircle);
						// Drops the cached list kept under the old default's id before mUser takes
						// the new id, which later keys the cache.
						if(!mCircle.getId().equals(mUser.getCircleid())){
							SBDApplication.getInstance().mCachedMap.remove("explosion_"+mUser.getCircleid());
						}
						mUser.setCircleid(mCircle.getId());
						mUser.setCirclename(mCircle.getName());
						mAdapter.updateDefaultCircle();
						// Menu and toast changes go through runOnUiThread, so they run on the main
						// thread whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(mMenuAdapter!=null){
									mMenuAdapter.showMyCircleMenu(false);
								}
								Toast.makeText(ExplosionActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ExplosionActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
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
			// Opens under the title button, moved up 18 pixels.
			mPopupWindow.showAsDropDown(btnRight, 0, -18);
			break;
		}
	}
	/**
	 * 爆炸发单
	 */
	@Override
	public void startPublish() {
		// mCircle is null only when loadUser did not set it; otherwise publishing starts for the
		// circle now shown.
		if(mCircle!=null){
			Intent pubIntent = new Intent(this, PubTaskActivity.class);
			pubIntent.putExtra("circle", mCircle);
			startActivityForResult(pubIntent, PUBLISH_ORDER_REQUESTION_CODE);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}else{
			Toast.makeText(this, "圈子正在加载中，请稍后再试!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results other than RESULT_OK are ignored here; the superclass still receives every
		// result.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case PUBLISH_ORDER_REQUESTION_CODE:
				if (data != null) {
					// The new entry is added to the list, then opened on the detail screen with
					// share set to true.
					ExplosionDto explosion = (ExplosionDto)data.getSerializableExtra("explosion");
					if(mAdapter!=null){
						mAdapter.addExplosion(explosion);
					}
					// 显示爆炸分享界面
					Intent intent = new Intent(this,
							DetailExplosionActivity.class);
					intent.putExtra("share", true);
					intent.putExtra("explosion", explosion);
					startActivityForResult(intent, SHOW_DETAIL_REQUEST_CODE);				
				}
				break;
			case SEARCH_CIRCLE_REQUEST_CODE://选择了新的圈子
				if(data!=null){
					RevelationCircleDto circle = data.getParcelableExtra("circle");
					if(circle != null){
						mCircle = circle;
						// This request is only started from the popup menu, but a screen rebuilt
						// meanwhile has no menu yet. "Back to my circle" shows only for a circle
						// other than the default.
						createPopupWindow();
						if(!mCircle.getId().equals(mUser.getCircleid())){
							mMenuAdapter.showMyCircleMenu(true);
						}else{
							mMenuAdapter.showMyCircleMenu(false);
						}
						mCircleNameView.setText(mCircle.getName());
						mAdapter.setCircle(circle);	
					}
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on return only when the list was last reported at its top, and then without
		// keeping the header visible.
		if(canAutoRefresh){
			mPtrFrame.setKeepHeaderWhenRefresh(false);
			updateData();
		}
	}
	/**
	 * Set by onScrollTop from the adapter; it stays false until the first report.
	 */
	private boolean canAutoRefresh = false;
	@Override
	public void onScrollTop(boolean isTop) {
		canAutoRefresh = isTop;
		if(!canAutoRefresh){
			// Leaving the top turns header keeping back on for manual pulls.
			mPtrFrame.setKeepHeaderWhenRefresh(true);
		}
	}
}
