/*
 * Fills the conversation list with one row per chat partner, showing the avatar, nickname, a
 * summary of the last message and flags for unread and blocked state. A tap marks a text last
 * message as read in the background and opens IMDetailActivity for that partner. A long press
 * offers to toggle the block flag and, when there is a last message, to delete the stored
 * messages. Changes are made in place on the IMListItemData items and shown through
 * notifyDataSetChanged.
 */
package com.telnonor.client.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.IMDetailActivity;
import com.telnonor.client.activity.IMListActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.IMListItemData;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.Util;

import java.util.List;

public class ImListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private List<IMListItemData> mData;
    private IMListActivity mContext;

    public ImListAdapter(IMListActivity ctx, List<IMListItemData> data) {
        mContext = ctx;
        mData = data;
    }

    public void replaceIMListItemDatas(List<IMListItemData> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Positions serve as ids, so ids are not stable across changes to the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.im_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.headerView = (ImageView) convertView.findViewById(R.id.im_list_item_header);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.im_list_item_name);
            viewHolder.summaryView = (TextView) convertView.findViewById(R.id.im_list_item_summary);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.im_list_item_date);
            viewHolder.newFlagView = (ImageView) convertView.findViewById(R.id.im_list_item_new_flag);
            viewHolder.blackListFlagView = (ImageView) convertView.findViewById(R.id.im_list_item_blacklist_flag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        IMListItemData data = mData.get(position);

        SBDApplication.getInstance().getImageFetcher().loadImage(data.chatToUser.getHeadphoto(), viewHolder.headerView);
        viewHolder.nameView.setText(data.chatToUser.getNickname());

        // The new flag and the date are never both visible: read shows only the date, unread only
        // the flag, and no message shows neither.
        if (data.lastChatContent != null) {
            if (data.lastChatContent.readed) {
                viewHolder.newFlagView.setVisibility(View.INVISIBLE);
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(Util.formatTimeMsgUI2(data.lastChatContent.time));
            } else {
                viewHolder.newFlagView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setVisibility(View.INVISIBLE);
            }

            // Audio messages have no text, so a fixed label stands in as the summary.
            if (data.lastChatContent.isAudioType) {
                viewHolder.summaryView.setText("语音");
            } else {
                viewHolder.summaryView.setText(data.lastChatContent.text);
            }
        } else {
            viewHolder.newFlagView.setVisibility(View.INVISIBLE);
            viewHolder.dateView.setVisibility(View.INVISIBLE);
            viewHolder.summaryView.setText("");
        }

        // Runs after the read-state branch, so a blocked partner's date is hidden even when the
        // last message is read.
        if (data.isInBlackList) {
            viewHolder.dateView.setVisibility(View.INVISIBLE);
            viewHolder.blackListFlagView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.blackListFlagView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final IMListItemData data = mData.get(position);
        // Only a text last message is marked read here; an audio one stays unread until it is
        // played in the detail screen.
        if (data.lastChatContent != null && !data.lastChatContent.isAudioType) {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                    dao.markReaded(data.lastChatContent);
                    SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
                }
            });
        }

        Intent viewIntent = new Intent(mContext, IMDetailActivity.class);
        viewIntent.putExtra("chat_uid", data.chatToUser.getId());
        // Because it uses startActivityForResult, IMListActivity gets a result callback with
        // request code 100 when the detail screen closes.
        mContext.startActivityForResult(viewIntent, 100);
        mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final IMListItemData data = mData.get(position);

        // The partner with id "0" gets no menu; returning true still consumes the long press.
        if ("0".equals(data.chatToUser.getId())) {
            return true;
        }

        String[] choiceString = null;

        // The delete choice is offered only when there is a last message, so which can be 1 only
        // in that case.
        if (data.lastChatContent != null) {
            if (data.isInBlackList) {
                choiceString = new String[]{"取消屏蔽", "删除聊天记录"};
            } else {
                choiceString = new String[]{"屏蔽消息", "删除聊天记录"};
            }
        } else {
            if (data.isInBlackList) {
                choiceString = new String[]{"取消屏蔽"};
            } else {
                choiceString = new String[]{"屏蔽消息"};
            }
        }

        new AlertDialog.Builder(mContext)
                .setItems(choiceString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Flips the block flag both in memory and in BlackUidHelper, then asks
                            // the activity to re-sort mData before redrawing.
                            if (data.isInBlackList) {
                                data.isInBlackList = false;
                                BlackUidHelper.removeFromBlackList(data.chatToUser.getId());
                            } else {
                                data.isInBlackList = true;
                                BlackUidHelper.addToBlackList(data.chatToUser.getId());
                            }
                            mContext.sort(mData);
                            notifyDataSetChanged();
                        } else if (which == 1) {
                            ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                            if (data.lastChatContent != null) {
                                // Deletes through the DAO using the last message's fromUid and
                                // toUid; clearing lastChatContent then makes the row render with
                                // an empty summary and no date or new flag.
                                dao.delete(data.lastChatContent.fromUid, data.lastChatContent.toUid);
                            }

                            data.lastChatContent = null;
                            notifyDataSetChanged();
                        }
                    }
                })
                .create()
                .show();

        // Returning true stops the press from also firing onItemClick.
        return true;
    }

    class ViewHolder {
        ImageView headerView;
        TextView nameView;
        TextView summaryView;
        TextView dateView;
        ImageView newFlagView;
        ImageView blackListFlagView;
    }
}
