package com.telnonor.client.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.message.MessagePump;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;

import java.util.List;

public class HomeActivity extends TabActivity implements TabHost.OnTabChangeListener, MessageCallback {

    private int mFocusItemIndex = 0;

    private TabHost mTabHost;

    protected String mMyUid = "";

    private TabWidget mTabWidget;

    private View[] mTabViews = new View[5];
    
    private View mNewMessage;
    
    private View mCover;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);
        SBDApplication  app = SBDApplication.getInstance();
        app.addActivity(this);
        loadMyUid();
        if (isFinishing()) return;
        setContentView(R.layout.activity_home);
        
        mCover = findViewById(R.id.fl_cover);
        boolean isHiddenCover = SBDApplication.getInstance().getPreferences().contains("pref_indicator");
        if (app.mFirstLogin) {
        	mFocusItemIndex = mTabViews.length - 1;
        	mCover.setVisibility(View.GONE);
        }
        if (isHiddenCover) mCover.setVisibility(View.GONE);
        mCover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SBDApplication.getInstance().getPreferences().edit().putBoolean("pref_indicator", true).commit();
				mCover.setVisibility(View.GONE);
			}
		});
        
        mTabWidget = getTabWidget();
        View tabView = null;
        // 爆料
        Class<ExplosionActivity> mainClass = ExplosionActivity.class;
        tabView = setTabItemView(R.drawable.whistle_tab_selector, R.string.explosion);
        addItemToTabHost(mainClass, tabView);
        mTabViews[0] = tabView;

        Class<RevelationActivity> eventClass = RevelationActivity.class;
        tabView = setTabItemView(R.drawable.revelation_tab_selector, R.string.revelatoin);
        addItemToTabHost(eventClass, tabView);
        mTabViews[1] = tabView;

        // 秘密
        Class<MainActivity> secretClass = MainActivity.class;
        tabView = setTabItemView(R.drawable.secret_tab_selector, R.string.secret);
        addItemToTabHost(secretClass, tabView);
        mTabViews[2] = tabView;

        // 私信
        tabView = setTabItemView(R.drawable.message_tab_selector, R.string.privacy);
        mNewMessage = tabView.findViewById(R.id.new_message);
        addItemToTabHost(PrivacyActivity.class, tabView);
        mTabViews[3] = tabView;

        // 个人中心
        Class<ProfileActivity> centerClass = ProfileActivity.class;
        tabView = setTabItemView(R.drawable.usercenter_tab_selector, R.string.user_center);
        addItemToTabHost(centerClass, tabView);
        mTabViews[4] = tabView;
        
        MessagePump msgPump = SBDApplication.getInstance().getMessagePump();
        msgPump.register(Message.Type.NEW_CHAT_MSG_RECEIVE, this);
        msgPump.register(Message.Type.CHAT_MSG_READ_STATE_CHANGE, this);
    }

    @Override
    protected void onStart() {
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(mFocusItemIndex);
        super.onStart();
    }

    @Override
    public void onTabChanged(String tabId) {
        int focusItemIndex = mTabHost.getCurrentTab();
        // 单击tab时，如果和前一个tab不是同一个tab，则更改选择效果
        if (focusItemIndex != mFocusItemIndex) {
            View view = mTabViews[mFocusItemIndex];
            if (view != null) {
                view.setSelected(false);
            }
            view = mTabViews[focusItemIndex];
            if (view != null) {
                view.setSelected(true);
            }
            mFocusItemIndex = focusItemIndex;
        }
        
        if (focusItemIndex == 0) {
            boolean isHiddenCover = SBDApplication.getInstance().getPreferences().contains("pref_indicator");
            if (!isHiddenCover) {
            	mCover.setVisibility(View.VISIBLE);
            }
        }
    }

    private View setTabItemView(int resId, int textId) {
        View tabV = getLayoutInflater().inflate(R.layout.main_tab_item_layout, null);
        ((TextView) tabV.findViewById(R.id.tab_label)).setText(textId);
        ((ImageView) tabV.findViewById(R.id.tab_icon)).setImageResource(resId);

        return tabV;
    }

    public final void addItemToTabHost(Class<?> cls, View tabV) {
        if (mTabHost == null) {
            mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            mTabHost.setup();
        }

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(cls.getSimpleName());
        tabSpec.setIndicator(tabV);
        Intent intent = new Intent(this, cls);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    private void loadMyUid() {
        UserDto user = SBDApplication.getInstance().getCurrentUser();
        if (user != null && user.getId() != null) {
            mMyUid = user.getId();
        } else {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }
    }

	@Override
	public void onReceiveMessage(Message message) {
		switch (message.type) {
		case NEW_CHAT_MSG_RECEIVE:
		case CHAT_MSG_READ_STATE_CHANGE:
			checkNewNotify();
			break;

		default:
			break;
		}
		
	}
	
	private void checkNewNotify() {
		TaskExecutor.executeTask(new Runnable() {
			
			@Override
			public void run() {
				final boolean haveNew = checkHaveNewMsg();
				TaskExecutor.runTaskOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mNewMessage.setVisibility(haveNew ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}
	
	public boolean checkHaveNewMsg() {
		boolean haveNew = false;
		UserDto userDto = SBDApplication.getInstance().getCurrentUser();
        if (userDto != null) {
            ChatContentDAO chatContentDAO = SBDDAOFactory.getDAO(ChatContentDAO.class);
            List<ChatContent> chatContentList = chatContentDAO.getLatestChatContentList(userDto.getId());
            for (ChatContent content : chatContentList) {
            	if (!content.readed && !content.fromMe) {
            		haveNew = true;
            		break;
            	}
            }
        }
        return haveNew;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SBDApplication.getInstance().getMessagePump().unregister(this);
		SBDApplication.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onResume() {
		boolean haveNew = checkHaveNewMsg();
		mNewMessage.setVisibility(haveNew ? View.VISIBLE : View.GONE);
		super.onResume();
	}
}
