/*
 * Shows the signed-in user's own explosions in a pull-to-refresh list. On create it first asks the
 * application for a cached list; if there is none, it triggers the frame's auto refresh, which
 * reaches updateData and the adapter's refresh. The adapter calls back into startPublish to open
 * the publish screen for the user's circle. The returned item is added to both the adapter and the
 * application cache, then opened in the detail screen with sharing enabled.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.ExplosionAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.listener.OnPublishListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class UserExplosionActivity extends BaseGuideToLoginActivity implements OnPublishListener{
    public static final int PUBLISH_ORDER_REQUESTION_CODE = 2001;
    public static final int SHOW_DETAIL_REQUEST_CODE = 2003;

    private PtrClassicFrameLayout mPtrFrame;
    private ListView mCircleListView;
    private ExplosionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order);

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
        // The header must be pulled to 1.2 times its height before a release counts as a refresh.
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the library fires the refresh on release rather than as soon
        // as the threshold is crossed while dragging.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mCircleListView = (ListView)findViewById(R.id.lv_circle);
        // The adapter gets the frame and list view as well as the uid, so it can drive the refresh
        // indicator and list loading itself.
        mAdapter = new ExplosionAdapter(this, mMyUid, mPtrFrame, mCircleListView);
        mAdapter.setLoadMode(ExplosionAdapter.LOAD_MODE_MY);
        mAdapter.setOnPublishListener(this);
        mCircleListView.setAdapter(mAdapter);

        loadMyExplosion(null);
    }

    protected void updateData() {
        mAdapter.refresh();
    }

    private void loadMyExplosion(ExplosionDto dto){
        ArrayList<ExplosionDto> list = SBDApplication.getInstance().addMyExplosion(dto);
        if(list != null){
            mAdapter.addExplosion(list, true);
            // After filling from the cache, the adapter's page counter is set to 2; the auto
            // refresh path leaves it untouched.
            mAdapter.setCurrentPage(2);
        }else{
            // The refresh is posted with a 100 ms delay instead of being called directly, so it
            // runs after onCreate has returned.
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case PUBLISH_ORDER_REQUESTION_CODE:{
                // resultCode is not checked; any non-null result intent is treated as a published
                // item.
                if (data != null) {
                    ExplosionDto dto = (ExplosionDto) data.getSerializableExtra("explosion");
                    // The adapter check guards only the adapter update; the cache update and
                    // detail launch run regardless.
                    if(mAdapter != null)
                        mAdapter.addExplosion(dto);
                    SBDApplication.getInstance().addMyExplosion(dto);

                    Intent intent = new Intent(this, DetailExplosionActivity.class);
                    intent.putExtra("share", true);
                    intent.putExtra("explosion", dto);

                    startActivityForResult(intent, SHOW_DETAIL_REQUEST_CODE);
                }
            }break;
            default:
                break;
        }

        // The superclass handler runs after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startPublish() {
        Intent pubIntent = new Intent(UserExplosionActivity.this, PubTaskActivity.class);
        // A circle object is built from the current user's circle id and name, so the publish
        // screen opens preset to that circle.
        RevelationCircleDto circle = new RevelationCircleDto();
        circle.setId(mUser.getCircleid());
        circle.setName(mUser.getCirclename());
        pubIntent.putExtra("circle", circle);
        startActivityForResult(pubIntent, PUBLISH_ORDER_REQUESTION_CODE);

        // The slide-in animation is applied after the activity start it belongs to.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
}
