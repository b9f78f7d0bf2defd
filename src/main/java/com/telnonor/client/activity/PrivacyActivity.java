package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.PrivacyAdapter;
import com.telnonor.client.app.SBDApplication;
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
import com.telnonor.client.pojo.IMListItemData;
import com.telnonor.client.tools.BlackUidHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists every chat contact with its latest message and read state, and reloads the whole list on
 * chat events, on resume and on result code 100.
 */
public class PrivacyActivity extends BaseFragmentActivity implements MessageCallback {

    private ListView mListView;
    private PrivacyAdapter mImListAdapter;
    private View mTitleRight;
    protected String mMyUid = "";

    /**
     * mMyUid changes only when a current user with a non-null id exists. Otherwise it keeps its
     * previous value.
     */
    private void loadMyUid() {
        UserDto user = SBDApplication.getInstance().getCurrentUser();
        if (user != null && user.getId() != null) {
            mMyUid = user.getId();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SBDApplication.getInstance().getCurrentUser();
        loadMyUid();
        setContentView(R.layout.activity_privacy);
        mTitleRight = findViewById(R.id.title_right);
        mTitleRight.setVisibility(View.GONE);
        init();
    }

    private void init() {
        mListView = (ListView) findViewById(R.id.im_list);
        MessagePump msgPump = SBDApplication.getInstance().getMessagePump();
        msgPump.register(Message.Type.NEW_CHAT_MSG_RECEIVE, this);
        msgPump.register(Message.Type.CHAT_MSG_READ_STATE_CHANGE, this);
        List<IMListItemData> datas = new ArrayList<IMListItemData>();
        // The adapter starts empty. initData fills it later from a background task.
        mImListAdapter = new PrivacyAdapter(this, datas);
        mListView.setAdapter(mImListAdapter);
        mListView.setOnItemClickListener(mImListAdapter);
        mListView.setOnItemLongClickListener(mImListAdapter);
        initData();
    }

    private void initData() {

        // The database reads run on a worker. Only the adapter update is posted back to the UI
        // thread.
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                final List<IMListItemData> datas = new ArrayList<IMListItemData>();
                List<UserDto> users = SBDDAOFactory.getDAO(ChatContactDAO.class).getUserDtoList();
                if (users != null && users.size() > 0) {

                    for (UserDto user : users) {
                        IMListItemData data = new IMListItemData();
                        // The latest message is looked up for the pair (mMyUid, contact id). A
                        // missing message gives null.
                        ChatContent chat = dao.getLatestChatContent(mMyUid, user.getId());
                        // An item is marked new only when a latest message exists and it is
                        // unread.
                        data.isNew = chat == null ? false : !chat.readed;
                        data.lastChatContent = chat;
                        data.chatToUser = user;

                        data.isInBlackList = BlackUidHelper.isInBlackList(user.getId());
                        L.d("@@@@@ " + data.chatToUser.getNickname() + " isInBlackList " + data.isInBlackList);
                        datas.add(data);
                    }

                    sort(datas);
                }

                // This runs even when there are no users, so the adapter is replaced with an empty
                // list.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImListAdapter.replaceIMListItemDatas(datas);
                    }

                });

            }
        });

    }

    /**
     * Sorts in place by these rules, in order: contact id "0" first, then contacts not on the
     * blacklist, then contacts with a message before those without, then the newest message time
     * first. For example, time 200 comes before time 100.
     */
    public void sort(List<IMListItemData> data) {

        Collections.sort(data, new Comparator<IMListItemData>() {
            @Override
            public int compare(IMListItemData lhs, IMListItemData rhs) {

                if ("0".equals(lhs.chatToUser.getId())) {
                    return -1;
                } else if ("0".equals(rhs.chatToUser.getId())) {
                    return 1;
                }

                if (lhs.isInBlackList && !rhs.isInBlackList) {
                    return 1;
                } else if (!lhs.isInBlackList && rhs.isInBlackList) {
                    return -1;
                }

                if (lhs.lastChatContent == null) {
                    if (rhs.lastChatContent == null) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    if (rhs.lastChatContent == null) {
                        return -1;
                    } else {
                        return Long.compare(rhs.lastChatContent.time, lhs.lastChatContent.time);
                    }
                }

            }
        });

    }

    @Override
    public void onReceiveMessage(Message message) {

        switch (message.type) {
        case NEW_CHAT_MSG_RECEIVE:
        // Both event types trigger a full reload of the list.
        case CHAT_MSG_READ_STATE_CHANGE:
            initData();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        SBDApplication.getInstance().getMessagePump().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Reloading on every resume picks up changes made on other screens.
        initData();
        super.onResume();
    }

}
