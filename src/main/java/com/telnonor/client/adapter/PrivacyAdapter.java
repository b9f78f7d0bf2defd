/*
 * Binds chat list rows to a list view and handles taps and long presses on them. Each row is drawn
 * from a shared list of IMListItemData entries, showing the partner's avatar, nickname, last
 * message summary, time or unread flag, and blacklist flag. A tap marks the last text message read
 * on a background task and opens the chat detail screen. A long press offers to block or unblock
 * the partner and to delete the chat history. Either choice edits the shared entry in place and
 * then redraws the list.
 */
package com.telnonor.client.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.client.R;
import com.telnonor.client.activity.IMDetailActivity;
import com.telnonor.client.activity.PrivacyActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.IMListItemData;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.Util;

import java.util.List;

@SuppressWarnings("deprecation")
public class PrivacyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Held as an Activity, not a plain Context, because rows are inflated through its layout
     * inflater and the detail screen is started for a result.
     */
    private Activity mContext;

    /**
     * Kept by reference, not copied, so the in-place edits made in the long-press dialog and the
     * sort done by PrivacyActivity act on the caller's own list.
     */
    private List<IMListItemData> mData;
    DisplayImageOptions         mOptions;

    public PrivacyAdapter(Activity ctx, List<IMListItemData> data) {
        mContext = ctx;
        this.mData = data;
        mOptions = AppUtils.getHeadOptions();
    }

    /**
     * Swaps in the new list reference and redraws, without merging or copying.
     */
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

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled, so the child views are looked up once and cached in a ViewHolder kept
        // as the row's tag.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.im_list_item, null);

            holder = new ViewHolder();
            holder.headerView = (ImageView)convertView.findViewById(R.id.im_list_item_header);
            holder.nameView = (TextView)convertView.findViewById(R.id.im_list_item_name);
            holder.summaryView = (TextView)convertView.findViewById(R.id.im_list_item_summary);
            holder.dateView = (TextView)convertView.findViewById(R.id.im_list_item_date);
            holder.newFlagView = (ImageView)convertView.findViewById(R.id.im_list_item_new_flag);
            holder.blackListFlagView = (ImageView)convertView.findViewById(R.id.im_list_item_blacklist_flag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        IMListItemData data = mData.get(position);
        ImageLoader.getInstance().displayImage(data.chatToUser.getHeadphoto(), holder.headerView, mOptions);
        holder.nameView.setText(data.chatToUser.getNickname());
        // Unread messages show the new flag in place of the time, and read ones show the time. A
        // row with no last message hides both.
        if (data.lastChatContent != null) {
            if (data.lastChatContent.readed) {
                holder.newFlagView.setVisibility(View.INVISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(Util.formatTimeMsgUI2(data.lastChatContent.time));
            } else {
                holder.newFlagView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.INVISIBLE);
            }

            // Audio messages have no text to show, so a fixed label stands in for the summary.
            if (data.lastChatContent.isAudioType) {
                holder.summaryView.setText("语音");
            } else {
                holder.summaryView.setText(data.lastChatContent.text);
            }
        } else {
            holder.newFlagView.setVisibility(View.INVISIBLE);
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.summaryView.setText("");
        }

        // Runs after the read-state branch so that a blocked row always hides the time, even for a
        // read message. The else branch must reset the flag because a recycled row may still show
        // it from an earlier entry.
        if (data.isInBlackList) {
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.blackListFlagView.setVisibility(View.VISIBLE);
        } else {
            holder.blackListFlagView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Audio messages are left unread here. For other messages the database update and the
        // read-state broadcast run on a background task, while the detail screen is opened at once
        // with the partner id and request code 100.
        final IMListItemData data = mData.get(position);
        if (data.lastChatContent != null) {
            if (!data.lastChatContent.isAudioType) {
                // 如果是语音类型，则不在这里修改为已读
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        ChatContentDAO chatContentDAO = SBDDAOFactory.getDAO(ChatContentDAO.class);
                        chatContentDAO.markReaded(data.lastChatContent);
                        SBDApplication.getInstance().getMessagePump()
                                .broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
                    }
                });
            }
        }

        Intent viewIntent = new Intent(mContext, IMDetailActivity.class);
        viewIntent.putExtra("chat_uid", data.chatToUser.getId());
        mContext.startActivityForResult(viewIntent, 100);
        mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true at the end consumes the long press, even for the partner id "0", which
        // gets no menu.
        final IMListItemData data = mData.get(position);

        if (!"0".equals(data.chatToUser.getId())) {
            // 不允许0进行操作
            String[] choiceString = null;
            // Index 0 is always the block toggle. The delete option exists only when there is a
            // last message, so which == 1 is reachable only in that case.
            if (data.lastChatContent != null) {
                if (data.isInBlackList) {
                    // 在黑名单中
                    choiceString = new String[] { "取消屏蔽", "删除聊天记录" };
                } else {
                    choiceString = new String[] { "屏蔽消息", "删除聊天记录" };
                }
            } else {
                if (data.isInBlackList) {
                    // 在黑名单中
                    choiceString = new String[] { "取消屏蔽" };
                } else {
                    choiceString = new String[] { "屏蔽消息"};
                }
            }

            new AlertDialog.Builder(mContext).setItems(choiceString, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // The entry's flag and the stored blacklist are flipped together so that
                        // the row and the saved state agree. The list is re-sorted before
                        // redrawing when the host is PrivacyActivity.
                        if (data.isInBlackList) {
                            data.isInBlackList = false;
                            BlackUidHelper.removeFromBlackList(data.chatToUser.getId());
                        } else {
                            data.isInBlackList = true;
                            BlackUidHelper.addToBlackList(data.chatToUser.getId());
                        }
                        if (mContext instanceof PrivacyActivity) {
                            ((PrivacyActivity)mContext).sort(mData);
                        }
                        notifyDataSetChanged();
                    } else if (which == 1) {
                        // Deletes the stored chat between the last message's sender and receiver.
                        // Clearing lastChatContent then blanks the summary, and the next long
                        // press offers only the block toggle.
                        ChatContentDAO chatDAO = SBDDAOFactory.getDAO(ChatContentDAO.class);
                        if (data.lastChatContent != null) {
                            chatDAO.delete(data.lastChatContent.fromUid, data.lastChatContent.toUid);
                        }
                        data.lastChatContent = null;
                        notifyDataSetChanged();
                    }
                }

            }).create().show();
        }
        return true;
    }

    /**
     * Caches one row's child views so that rebinding a recycled row skips repeated findViewById
     * calls.
     */
    class ViewHolder {
        ImageView headerView;
        TextView  nameView;
        TextView  summaryView;
        TextView  dateView;
        ImageView newFlagView;
        ImageView blackListFlagView;
    }
}
