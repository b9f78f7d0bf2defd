package com.telnonor.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.RevelationAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.listener.OnPublishListener;
import com.telnonor.client.widget.RevelationHeaderView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的曝光
 */
public class MyRevelationActivity extends BaseGuideToLoginActivity implements 
		RevelationHeaderView.OnPhotoClickListener, OnPublishListener{
	public final static int PUBLISH_REVLELATION_REQUESTION_CODE = 1002;
	
    private RevelationAdapter 		mAdapter;
    private PtrClassicFrameLayout   mPtrFrame;
    private ListView                mCircleListView;
    private RelativeLayout mRootView;
    
    private int mStatusHeight;	// 状态栏高度
    private int mActionBarHeight;	// actionBar高度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_my_revelation, null);
		setContentView(mRootView);
		
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        
        mCircleListView = ((ListView) findViewById(R.id.lv_circle));
        mAdapter = new RevelationAdapter(MyRevelationActivity.this, mMyUid, mPtrFrame, mCircleListView);
        mAdapter.setLoadMode(RevelationAdapter.LOAD_MODE_MY);//设置加载模式
        mAdapter.setOnPhotoClickListener(MyRevelationActivity.this);
        mAdapter.setOnPublishListener(MyRevelationActivity.this);
        mCircleListView.setAdapter(mAdapter);
        
        mRootView.post(new Runnable() {
        	@Override
        	public void run() {
        		Rect frame = new Rect();
        		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        		mStatusHeight = frame.top;	//状态栏高度
        		mActionBarHeight = getSupportActionBar().getHeight();	// actionBar高度
        	}
        });
        
        loadMyRevelation(null);
	}
	
    protected void updateData() {
        mAdapter.refresh();
    }
    
    private void startAnimation(final View view) {
    	AnimationSet set = new AnimationSet(true);
       	AlphaAnimation alpha = new AlphaAnimation(1, 0);
    	alpha.setDuration(1000);
    	set.addAnimation(alpha);
    	ScaleAnimation scale = new ScaleAnimation(1, 1.4f, 1, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scale.setDuration(1000);
    	set.addAnimation(scale);
    	TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -150);
    	translate.setDuration(1000);
    	set.addAnimation(translate);
    	view.startAnimation(set);
    	set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				try{
					view.post(new Runnable() {
						@Override
						public void run() {
							mRootView.removeView(view);
						}
					});
				}catch(Exception e){}
			}
		});
    }

	@Override
	public void onPictureClick(View view, int position, List<PhotoDto> photos) {
		
	}

	@Override
	public void onOptionClick(View view, int type) {
		switch (type) {
		case 3:
			 int[] location = new int[2];
			 view.getLocationOnScreen(location);
			 addAnimImageView(R.drawable.red_love, location);
			break;
		case 4:
			int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			addAnimImageView(R.drawable.hate, loc);
			break;

		default:
			break;
		}
	}
	
	private void addAnimImageView(int resId, int[] loc) {
		ImageView view = new ImageView(this);
		view.setImageResource(resId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.leftMargin = loc[0];
		lp.topMargin = loc[1] - mStatusHeight - mActionBarHeight;
		mRootView.addView(view, lp);
		startAnimation(view);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PUBLISH_REVLELATION_REQUESTION_CODE: {
                	if(mAdapter !=null && data!=null){
                		RevelationDto dto=(RevelationDto) data.getSerializableExtra("revelation");
                		if(dto!=null){
                			mAdapter.addPublishRevlation(dto);
                		}
                	}
                } break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void startPublish() {
		RevelationCircleDto circle = SBDApplication.getInstance().getDefaultCircle();
		if(circle!=null){
			Intent pubIntent = new Intent(this, PublishRevelationActivity.class);
			pubIntent.putExtra("circle", circle);
			startActivityForResult(pubIntent, PUBLISH_REVLELATION_REQUESTION_CODE);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
		else{
			Toast.makeText(this, "先设置默认圈子吧!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void loadMyRevelation(RevelationDto dto) {
		ArrayList<RevelationDto> list = SBDApplication.getInstance().addMyRevalation(dto);
		if (list != null) {
			mAdapter.addRevelation(list, true);
			mAdapter.setCurrentPage(2);
		}else {
			mPtrFrame.postDelayed(new Runnable() {

				@Override
				public void run() {
					mPtrFrame.autoRefresh();
				}
			}, 100);
		}
	}
}
