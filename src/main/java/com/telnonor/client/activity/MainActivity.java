package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.NewVersionDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.message.MessagePump;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.tools.CheckUpgradeUtil;
import com.telnonor.client.tools.Util;

import java.util.List;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, MessageCallback{
	private boolean   backPressed = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 通过setVolumeControlStream来控制音量键是控制哪个声音流
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View myCentry= getLayoutInflater().inflate(R.layout.abc_my_centry, null);
		ActionBar.LayoutParams alp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		alp.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		getSupportActionBar().setCustomView(myCentry, alp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.action_bar_logo);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_header_bg));

		//检查是否需要升级消息
		checkVersionInfo();
		
		MessagePump msgPump = SBDApplication.getInstance().getMessagePump();
		msgPump.register(Message.Type.NEW_CHAT_MSG_RECEIVE, this);
		msgPump.register(Message.Type.CHAT_MSG_READ_STATE_CHANGE, this);
		SBDApplication.getInstance().getGetIMTaskService().getIMImmediate();
		checkNewNotify();
	}

	@Override
	protected void onStart() {
		//每30秒获取
		SBDApplication.getInstance().getGetIMTaskService().setGetIMTimeInterval(30*1000);
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		SBDApplication.getInstance().getGetIMTaskService().setGetIMTimeInterval(10*60*1000);
		SBDApplication.getInstance().getMessagePump().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		SBDApplication.getInstance().getGetIMTaskService().setGetIMTimeInterval(6*60*1000);
		super.onTrimMemory(level);
	}
	
	/**
	 * 检查是否需要升级版本
	 */
	public void checkVersionInfo(){
		if(CheckUpgradeUtil.needCheckNewVersion()){
			final String versionCode=Util.getVersionCode(this);
			if(versionCode!=null){
				SBDApplication.getInstance().getPreferences().edit().putLong("pref_last_check_upgrade_timestamp", System.currentTimeMillis()).commit();
				
				SbdClient.getNewVersion(versionCode, "1", new HttpResponseHandler<NewVersionDto>(){
					@Override
					public void onSuccess(final NewVersionDto result) {
						if(result.getHasnewversion().equals("1")){
							AlertDialog.Builder dialog=new AlertDialog.Builder(MainActivity.this)
							.setTitle(String.format("%s版本更新", result.getContent().getReplace()))
							.setMessage(result.getContent().getMessage())
							.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(result.getContent().getDownloadurl());
									Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(downloadIntent);
								}
							});

							if(result.getContent().getEnforce().equals("0")){//非强制升级的，点击稍后再说
								dialog.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SBDApplication.getInstance().getPreferences().
										edit().putLong("pref_last_reject_upgrade_timestamp", System.currentTimeMillis()).commit();
									}
								});
							}
							dialog.show();
						}
					}

					@Override
					public void onFailure(int statusCode,String msg) {
						//目前版本不更新
					}
					
				});
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(R.id.my_centry ==id){
			if(SBDApplication.getInstance().getCurrentUser()==null){
				//用户未登录
				Intent viewIntent=new Intent(this, RegisterActivity.class);
				startActivity(viewIntent);
			}
			else{
				Intent viewIntent=new Intent(this, PersonalInfoActivity.class);
				viewIntent.putExtra("come_from", "my_center");
				startActivity(viewIntent);
			}
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
		else if(R.id.main_store_secret_iv==id){
			Intent viewIntent=new Intent(this, ConfideActivity.class);
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
		else if(R.id.main_dig_secret_iv ==id){
			//跳转到 dig页面
			Intent viewIntent=new Intent(this, DigSecretActivity.class);
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
		else if(R.id.main_im_iv ==id){
			//跳转到 IM界面
			Intent viewIntent=new Intent(this, IMListActivity.class);
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
	}

	@Override
	public void onReceiveMessage(Message message) {
		switch(message.type){
		case NEW_CHAT_MSG_RECEIVE:
		case CHAT_MSG_READ_STATE_CHANGE:
			checkNewNotify();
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
						findViewById(R.id.main_im_notify_iv).setVisibility(haveNew ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}
		});
	}
	
	/**
	 * 检查是否有新私聊消息
	 */
	public boolean checkHaveNewMsg(){
		UserDto currentUser=SBDApplication.getInstance().getCurrentUser();
		if(currentUser!=null){
			ChatContentDAO dao=SBDDAOFactory.getDAO(ChatContentDAO.class);
			List<ChatContent> list=dao.getLatestChatContentList(currentUser.getId());
			for(ChatContent content : list) {
				if(!content.readed && !content.fromMe) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		if(backPressed){
			backPressed=false;
			super.onBackPressed();
		}
		else{
			backPressed=true;
			TaskExecutor.scheduleTaskOnUiThread(2 * 1000, new Runnable() {
				@Override
				public void run() {
					backPressed=false;
				}
			});
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
