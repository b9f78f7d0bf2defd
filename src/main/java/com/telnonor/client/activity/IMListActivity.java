/*
 * Shows the chat conversation list, with one row per chat contact, each carrying that contact's
 * latest message, an unread flag and a blacklist flag. The rows are rebuilt from the local
 * database on a background task and then handed to the adapter on the UI thread. The list is
 * rebuilt on first creation, whenever the message pump reports a new chat message or a read-state
 * change, and when a child activity started with request code 100 returns. The activity registers
 * with the application-wide message pump in init and unregisters in onDestroy, so the pump never
 * keeps calling a destroyed screen.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.ImListAdapter;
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

public class IMListActivity extends BaseImageFetcherActivity implements MessageCallback {

	private ListView mListView;
	private ImListAdapter mImListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_list);
		init();
	}

	private void init() {
		mListView = (ListView) this.findViewById(R.id.im_list);
		MessagePump msgPump = SBDApplication.getInstance().getMessagePump();
		// Both types end up in onReceiveMessage, and either one triggers a full reload of the
		// list.
		msgPump.register(Message.Type.NEW_CHAT_MSG_RECEIVE, this);
		msgPump.register(Message.Type.CHAT_MSG_READ_STATE_CHANGE, this);
		// The adapter starts with an empty list so the ListView can be wired up at once; the real
		// rows arrive later through replaceIMListItemDatas.
		List<IMListItemData> datas = new ArrayList<IMListItemData>();
		mImListAdapter = new ImListAdapter(this, datas);
		mListView.setAdapter(mImListAdapter);
		mListView.setOnItemClickListener(mImListAdapter);
		mListView.setOnItemLongClickListener(mImListAdapter);
		initData();
	}

	/**
	 * This can run several times while earlier runs are still working. Each run builds its own new
	 * list and replaces the adapter contents as a whole, so the last task to finish decides what
	 * is shown.
	 */
	private void initData() {
		TaskExecutor.executeTask(new Runnable() {
			
			@Override
			public void run() {
				ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
				List<IMListItemData> datas = new ArrayList<IMListItemData>();
				List<UserDto> users = SBDDAOFactory.getDAO(ChatContactDAO.class).getUserDtoList();
				if(users != null && users.size()>0){
					for(UserDto user : users){
						IMListItemData data = new IMListItemData();
						// This is the newest message between mMyUid and this contact, or null if
						// they have never chatted; a contact with no messages is never marked new.
						ChatContent chat = dao.getLatestChatContent(mMyUid, user.getId());
						data.isNew = chat!=null?(!chat.readed):false;
						data.lastChatContent = chat;
						data.chatToUser = user;
						data.isInBlackList = BlackUidHelper.isInBlackList(user.getId());
						L.d("@@@@@ " + data.chatToUser.getNickname() + " isInBlackList "+data.isInBlackList);
						datas.add(data);
					}
					// Sorting happens only when there are contacts; an empty or null contact list
					// still posts an empty list, which clears the adapter.
					sort(datas);
				}
				// The adapter is only ever changed on the UI thread, after the database work is
				// done.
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
	 * Sorts in place. The contact with id "0" always comes first, then contacts not on the
	 * blacklist, then blacklisted ones. Within each group, contacts with messages come first,
	 * newest first, and contacts without messages come last.
	 */
	public void sort(List<IMListItemData> data){
		Collections.sort(data, new Comparator<IMListItemData>() {
			
			@Override
			public int compare(IMListItemData o1, IMListItemData o2) {
				int i = -1;
				if ("0".equals(o1.chatToUser.getId())) {
					return i;
				}
				if ("0".equals(o2.chatToUser.getId())) {
					return 1;
				}
				if (o1.isInBlackList && !o2.isInBlackList) {
					return 1;
				} else if (o1.isInBlackList || !o2.isInBlackList) {
					if (o1.lastChatContent == null && o2.lastChatContent == null) {
						i = 0;
					} else if (o1.lastChatContent == null	&& o2.lastChatContent != null) {
						i = 1;
					} else if (o2.lastChatContent != null|| o1.lastChatContent == null) {
						i = Long.compare(o2.lastChatContent.time, o1.lastChatContent.time);
					}
				}
				return i;
			}
		});
	}

	@Override
	public void onReceiveMessage(Message message) {
		switch (message.type) {
		// There is no break on purpose: a new message falls through to the same reload as a
		// read-state change.
		case NEW_CHAT_MSG_RECEIVE:
			//消息列表收到新消息
		case CHAT_MSG_READ_STATE_CHANGE:
			//消息已读取
			initData();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the pump from delivering messages to a
		// destroyed activity.
		SBDApplication.getInstance().getMessagePump().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 100 is the only result that reloads the list; all other request codes are
		// ignored.
		case 100:
			initData();
			break;
		default:
			break;
		}
	}
}
