package com.telnonor.client.activity;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.ImDetailListAdapter;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.AddMessageDto;
import com.telnonor.client.interfaces.dtos.AddMessageResultDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.message.MessagePump;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.pojo.ChatUser;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.tools.Util;
import com.telnonor.client.widget.FloatView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMDetailActivity extends BaseGuideToLoginActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher, MessageCallback {

    private static final int CANCEL_RECORD_Y_DISTANCE = 150; // 上滑超过此距离时取消录音（在按钮上方）

    private View mBottomTextLayout, mBottomAudioLayout; // 文字和语音的底部布局

    private String chatUid; // 用来记录跳转的user uid

    private ListView mListView; // im detail 列表

    private Button mSendTextBtn, mRecordBtn; // 发送文字按钮和记录按钮

    private ImDetailListAdapter mImDetailListAdapter; // imDetailActivity适配器

    private EditText mContentTextET; // 输入文字的EditText

    private AudioRecorderHelper mAudioRecorderHelper; // 录音帮助类

    private List<ChatContent> mData; // 该类的数据

    private FloatView mFloatView; // 按住记录按钮弹出的动态view

    private Handler mHandle = new Handler();

    private int[] mYLocation = null; // 摁下按钮区域的y坐标区域

    private ChatUser mChatToUserDto;
    
    private UserDto mMyUserDto;

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            getFloatView().setVisible(false); // 把floatView 隐藏
            String filePath = mAudioRecorderHelper.stopRecording();
            final int duration = mAudioRecorderHelper.getAudioDurationSecond(filePath);
            if (duration <= 0) {
                mAudioRecorderHelper.cancelRecording(); // 删除录音文件
            } else {
                L.d("@@@@@@@@@@@@@2 duration " + duration);
                final ChatContent chat = new ChatContent(filePath, System.currentTimeMillis(), duration, true, true, true);
                chat.fromUid = mMyUid;
                chat.toUid = chatUid;
                chat.sendSuccess = true; //标记为发送成功，发送失败时再设置为失败
                chat.audioPath = filePath;
                mImDetailListAdapter.addChatContent(chat);
                // 把listview移到最后一个item
                if (mImDetailListAdapter.getCount() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    	mListView.smoothScrollToPositionFromTop(mImDetailListAdapter.getCount() - 1, 0, 200);
                    } else {
                    	mListView.smoothScrollToPosition(mImDetailListAdapter.getCount() - 1);
                    }
                }
                sendAudio(chat, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_detail);
        init();
    }

    private void init() {
        MessagePump msgPump = SBDApplication.getInstance().getMessagePump();
        msgPump.register(Message.Type.NEW_CHAT_MSG_RECEIVE, this);
        
        chatUid = getIntent().getStringExtra("chat_uid");
        mMyUserDto = SBDApplication.getInstance().getCurrentUser();
        mChatToUserDto = SBDDAOFactory.getDAO(ChatContactDAO.class).getUserDto(chatUid);
        if (mChatToUserDto == null || mMyUserDto == null) {
        	finish();
        	return;
        }
        
        
        mBottomTextLayout = findViewById(R.id.im_detail_text_rl);
        mBottomAudioLayout = findViewById(R.id.im_detail_audio_rl);
        mSendTextBtn = (Button) findViewById(R.id.im_detail_send_btn);
        mRecordBtn = (Button) findViewById(R.id.im_detail_record_btn);
        mRecordBtn.setOnTouchListener(IMDetailActivity.this);
        mContentTextET = (EditText) findViewById(R.id.im_detail_et);
        mContentTextET.addTextChangedListener(this);
        mContentTextET.setOnTouchListener(this);
        mListView = (ListView) findViewById(R.id.im_detail_lv);
        mListView.setOnTouchListener(this);
        mData = new CopyOnWriteArrayList<ChatContent>();

        if (mChatToUserDto.getChatWay() == 0) {
            mBottomTextLayout.setVisibility(View.VISIBLE); // 显示文字的输入方式
            mBottomTextLayout.clearFocus();
            mBottomAudioLayout.setVisibility(View.GONE);
            mBottomAudioLayout.requestFocus();
        }
        if (!TextUtils.isEmpty(mChatToUserDto.getNickname())) {
            getSupportActionBar().setTitle(mChatToUserDto.getNickname());
        }

        mAudioRecorderHelper = new AudioRecorderHelper();
        mImDetailListAdapter = new ImDetailListAdapter(this, mAudioRecorderHelper, mData, mMyUserDto, mChatToUserDto);
        mListView.addFooterView(getLayoutInflater().inflate(R.layout.im_detail_list_footer, null)); // footer
                                                                                                    // 留大一点距离
        mListView.setAdapter(mImDetailListAdapter);
        
        if ("0".equals(chatUid)) {
        	hideSendLayout();
        }

        initData();
    }

    private void initData() {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                final ChatContentDAO chatContentDAO = SBDDAOFactory.getDAO(ChatContentDAO.class);
                final List<ChatContent> dbData = chatContentDAO.getChatContentList(mMyUid, chatUid);
                if (!isListContentEquals(dbData, mData)) {
                    boolean haveReadMark = false;
                    for (ChatContent chat: dbData) {
                    	if (!chat.readed && !chat.isAudioType) {
                    		chat.readed = true;
                    		chatContentDAO.markReaded(chat);
                    		haveReadMark = true;
                    	}
                    }
                    if (haveReadMark) {
                    	SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImDetailListAdapter.replaceChatContents(dbData);
                            // 把listview移到最后一个item
                            if (mImDetailListAdapter.getCount() > 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                	mListView.smoothScrollToPositionFromTop(mImDetailListAdapter.getCount() - 1, 0, 200);
                                } else {
                                	mListView.smoothScrollToPosition(mImDetailListAdapter.getCount() - 1);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 暂停时隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mContentTextET.getWindowToken(), 0);
        }
    }

    private boolean isListContentEquals(List<ChatContent> list1, List<ChatContent> list2) {
        boolean same = true;
        if (list1.size() == list2.size()) {
            int length = list1.size();
            for (int i = length - 1; i >= 0; i--) { // 从后开始判断
                if (list1.get(i).msgId != list2.get(i).msgId) {
                    same = false;
                    break;
                }
            }
        } else {
            same = false;
        }
        return same;
    }

    private void hideSendLayout() {
    	findViewById(R.id.im_detail_bottom_rl).setVisibility(View.GONE);
    	findViewById(R.id.im_detail_divider).setVisibility(View.GONE);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.im_detail_turn_audio_iv == id) { //  转向语音模式
            turnToAudioMode();
            mChatToUserDto.setChatWay(1);
            SBDDAOFactory.getDAO(ChatContactDAO.class).updateChatWay(mChatToUserDto);
        } else if (R.id.im_detail_turn_text_iv == id) { // 转向文字模式
            turnToTextMode();
            mChatToUserDto.setChatWay(0);
            SBDDAOFactory.getDAO(ChatContactDAO.class).updateChatWay(mChatToUserDto);
        } else if (R.id.im_detail_send_btn == id) { // 发送文字
            final ChatContent chat = new ChatContent(mContentTextET.getText().toString(), System.currentTimeMillis(), true, true);
            chat.fromUid = mMyUid;
            chat.toUid = chatUid;
            mImDetailListAdapter.addChatContent(chat);
            // 把listview移到最后一个item
            if (mImDetailListAdapter.getCount() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	mListView.smoothScrollToPositionFromTop(mImDetailListAdapter.getCount() - 1, 0, 200);
                } else {
                	mListView.smoothScrollToPosition(mImDetailListAdapter.getCount() - 1);
                }
            }
            mContentTextET.setText("");
            sendText(chat, false);
        }
    }
    
    public void sendText(final ChatContent chat, final boolean isRetry) {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                final ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                if (!isRetry) {
                	dao.add(chat);
                } else {
                	markSendState(dao, chat, true);
                }
                AddMessageDto msgDto = new AddMessageDto();
                msgDto.setContent(chat.text);
                msgDto.setContenttype("1");
                msgDto.setReceiveuserid(chat.toUid);
                SbdClient.addMessage(getApplicationContext(), mMyUid, msgDto, new HttpResponseHandler<AddMessageResultDto>() {

                    @Override
                    public void onSuccess(AddMessageResultDto result) {
                        if (result != null && !"00".equals(result.getCode())) {
                        	markSendState(dao, chat, false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString) {
                    	markSendState(dao, chat, false);
                    }
                });
            }
        });
    }
    
    public void sendAudio(final ChatContent chat, final boolean isRetry) {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                final ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                if (!isRetry) {
                	dao.add(chat);
                } else {
                	markSendState(dao, chat, true);
                }
                String bucketName = "user-secret-audios";
                String filename = "s_" + mMyUid + "_" + Util.getTimestamp() + ".3gp";
                String contentType = "audio/amr";
                try {
                	L.d("@@@@@@@@@ " + chat.audioPath);
                	final InputStream in = new FileInputStream(chat.audioPath);
                    SbdClient.upload(IMDetailActivity.this, mMyUid, bucketName, filename, in, contentType,
                            new HttpResponseHandler<UploadFileResponseDto>() {

                                @Override
                                public void onFailure(int statusCode, String responseString) {
                                    markSendState(dao, chat, false);
                                    Util.closeCloseable(in);
                                }

                                @Override
                                public void onSuccess(UploadFileResponseDto result) {
                                    AddMessageDto msgDto = new AddMessageDto();
                                    msgDto.setContent(result.getUrl());
                                    msgDto.setContenttype("2");
                                    msgDto.setReceiveuserid(chat.toUid);
                                    SbdClient.addMessage(getApplicationContext(), mMyUid, msgDto, new HttpResponseHandler<AddMessageResultDto>() {

                                        @Override
                                        public void onSuccess(AddMessageResultDto result) {
                                            if (result != null && !"00".equals(result.getCode())) {
                                            	markSendState(dao, chat, false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String responseString) {
                                        	markSendState(dao, chat, false);
                                        }
                                    });
                                    Util.closeCloseable(in);
                                }
                            });
                } catch (Exception e) {
                	L.e(e);
                	markSendState(dao, chat, false);
                }
            }
        });
    }
    
    private void markSendState(ChatContentDAO dao, ChatContent chat, boolean success) {
    	chat.sendSuccess = success;
        dao.markSendSuccess(chat, success);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
            	mImDetailListAdapter.notifyDataSetChanged();
            }
        });
    }
    
    private void turnToAudioMode() {
        mBottomTextLayout.setVisibility(View.GONE);
        mBottomAudioLayout.setVisibility(View.VISIBLE);
        // 当前软键盘状态，如果是显示的则隐藏
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mContentTextET.getWindowToken(), 0);
        }
    }

    private void turnToTextMode() {
        mBottomTextLayout.setVisibility(View.VISIBLE);
        mBottomAudioLayout.setVisibility(View.GONE);
        mContentTextET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mContentTextET, InputMethodManager.SHOW_FORCED);

        TaskExecutor.scheduleTaskOnUiThread(200L, new Runnable() {
            @Override
            public void run() {
                if (mImDetailListAdapter != null && mImDetailListAdapter.getCount() > 0) {
	                // 把listview移到最后一个item
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                	mListView.smoothScrollToPositionFromTop(mImDetailListAdapter.getCount() - 1, 0, 200);
	                } else {
	                	mListView.smoothScrollToPosition(mImDetailListAdapter.getCount() - 1);
	                }
                }
            }
        });
    }

    private FloatView getFloatView() {
        if (mFloatView == null) {
            mFloatView = new FloatView(this);
        }
        return mFloatView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        if (R.id.im_detail_record_btn == id) {
            if (action == MotionEvent.ACTION_DOWN) {
                getFloatView().setVisible(true);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100L);
                mAudioRecorderHelper.startRecording();
            } else if (action == MotionEvent.ACTION_UP) {
                try {
                    mHandle.removeCallbacks(mRunnable);
                } catch (Exception e) {
                }
                mHandle.postDelayed(mRunnable, 500L);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // 判断一下是否在取消的范围
                if (!isInRecordTouchZone(v, (int) event.getRawY())) {
                    getFloatView().setVisible(false);
                    mAudioRecorderHelper.cancelRecording(); // 删除录音文件
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                getFloatView().setVisible(false);
                mAudioRecorderHelper.cancelRecording(); // 删除录音文件
            }
        } else if (R.id.im_detail_et == id) {
            if (action == MotionEvent.ACTION_DOWN) {
                turnToTextMode();
            }
        } else if (R.id.im_detail_lv == id) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (mBottomTextLayout.isShown()) {
                    //文本状态下点击listview时隐藏键盘
                    // 当前状态为弹出，则隐藏
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(mContentTextET.getWindowToken(), 0);
                    }
                }
            }
        }
        return false; // 不消费触摸事件
    }

    private boolean isInRecordTouchZone(View view, int y) {
        boolean isInZone = true;
        if (mYLocation == null) {
            mYLocation = new int[2];
            Rect bounds = new Rect();
            view.getDrawingRect(bounds);
            view.getLocationOnScreen(mYLocation);
            mYLocation[0] = mYLocation[1] - CANCEL_RECORD_Y_DISTANCE;
            mYLocation[1] = bounds.bottom + mYLocation[1];
        }
        if (mYLocation[0] >= y) { // 在上面的范围
            isInZone = false;
        }
        return isInZone;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mSendTextBtn.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

	@Override
	public void onReceiveMessage(Message message) {
		switch (message.type) {
		case NEW_CHAT_MSG_RECEIVE:
			initData();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SBDApplication.getInstance().getMessagePump().unregister(this);
		if (mAudioRecorderHelper != null) {
            mAudioRecorderHelper.release();
        }
	}
	
	
}
