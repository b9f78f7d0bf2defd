/*
 * Binds one conversation's messages to a list. It uses four row layouts, chosen by sender (own
 * messages on the right, the other user's on the left) and by kind (text or audio). getView
 * inflates a row per type and caches its views in a ViewHolder, then fills in the avatar, the body
 * and a timestamp that appears only on the first row or after a 30-minute gap. Each clickable view
 * is tagged with its ChatContent, so the single click handler and the single long-click handler
 * find the row's message by view id and tag. Clicks open the sender's profile, toggle audio
 * playback through the shared AudioRecorderHelper, or offer to resend a failed message through
 * IMDetailActivity; long clicks offer copy or delete.
 */
package com.telnonor.client.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.activity.IMDetailActivity;
import com.telnonor.client.activity.ShowUserInfoActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.bitmap.RecyclingBitmapDrawable;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.pojo.ChatUser;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.tools.Util;

import java.io.File;
import java.util.List;

public class ImDetailListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Held by reference, not copied, so addChatContent and deletions also change the caller's
     * list.
     */
    private List<ChatContent> mData;
    private IMDetailActivity mContext;
    private AudioRecorderHelper mAudioRecorderHelper;
    private LayoutInflater mLayoutInflater;
    private UserDto mMyUserDto;
    private ChatUser mChatToUserDto;
    /**
     * Local copy of the user's own avatar; it stays null when its path can't be built, and getView
     * then loads the avatar by URL instead.
     */
    private File mHeadPhoto;
    /**
     * Decoded once from mHeadPhoto and reused for every own-message row while its bitmap is
     * present and not recycled.
     */
    private RecyclingBitmapDrawable myHeadDrawable;

    /**
     * The four type values must stay within 0 to 3, the range ListView allows for the count that
     * getViewTypeCount returns.
     */
    private static final int ITEN_TYPE_LEFT_TEXT = 0;
    private static final int ITEN_TYPE_LEFT_AUDIO = 1;
    private static final int ITEN_TYPE_RIGHT_TEXT = 2;
    private static final int ITEN_TYPE_RIGHT_AUDIO = 3;

    public ImDetailListAdapter(IMDetailActivity cxt, AudioRecorderHelper audioRecorderHelper, List<ChatContent> data, UserDto myUserDto, ChatUser chatToUserDto) {
        mData = data;
        mContext = cxt;
        mAudioRecorderHelper = audioRecorderHelper;
        mLayoutInflater = LayoutInflater.from(mContext);
        mMyUserDto = myUserDto;
        mChatToUserDto = chatToUserDto;

        File takePhotoDir = SBDApplication.getInstance().getMyFilesDir("take_photo");
        try {
            // The file name comes from the hash of the avatar URL, so a changed URL looks for a
            // different file; a null URL makes hashCode throw, which leaves mHeadPhoto null.
            mHeadPhoto = new File(takePhotoDir + "/head_" + mMyUserDto.getHeadphoto().hashCode() + ".jpg");
            L.d("@@@@@@@ mHeadPhoto " + mHeadPhoto.getAbsolutePath());
        } catch (Exception e) {
            L.e("@@@@@@@ mHeadPhoto Error:", e);
        }
    }

    /**
     * Appends at the end and redraws; rows follow list order, and the timestamp logic compares
     * each message with the one before it.
     */
    public void addChatContent(ChatContent data) {
        mData.add(data);
        notifyDataSetChanged();
    }

    /**
     * Swaps in the new list reference rather than copying into the old one.
     */
    public void replaceChatContents(List<ChatContent> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Derived from the message's hashCode rather than its position.
        return mData.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        ChatContent data = mData.get(position);
        // Example: a received audio message (fromMe false, isAudioType true) gets
        // ITEN_TYPE_LEFT_AUDIO, value 1.
        int type = data.fromMe ? (data.isAudioType ? ITEN_TYPE_RIGHT_AUDIO : ITEN_TYPE_RIGHT_TEXT) : (data.isAudioType ? ITEN_TYPE_LEFT_AUDIO : ITEN_TYPE_LEFT_TEXT);
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        // A recycled convertView comes from a row of the same type, so its holder already has the
        // fields that this type's switch branch uses; the fields for other types stay null.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == ITEN_TYPE_RIGHT_TEXT) {
                convertView = mLayoutInflater.inflate(R.layout.im_detail_item_text_right, null);
                holder.textContentTV = (TextView) convertView.findViewById(R.id.im_item_content_tv);
                holder.sendStatusIV = (ImageView) convertView.findViewById(R.id.im_item_fail_iv);
                // Only own rows have the failure icon, since only sent messages can need a resend.
                holder.sendStatusIV.setOnClickListener(this);
                holder.textContentTV.setOnLongClickListener(this);
            } else if (type == ITEN_TYPE_RIGHT_AUDIO) {
                convertView = mLayoutInflater.inflate(R.layout.im_detail_item_audio_right, null);
                holder.audioContentIV = (ImageView) convertView.findViewById(R.id.im_item_content_iv);
                holder.audioContentIV.setOnClickListener(this);
                holder.audioContentIV.setOnLongClickListener(this);
                holder.audioLengthTV = (TextView) convertView.findViewById(R.id.im_item_length_tv);
                holder.sendStatusIV = (ImageView) convertView.findViewById(R.id.im_item_fail_iv);
                holder.sendStatusIV.setOnClickListener(this);
            } else if (type == ITEN_TYPE_LEFT_TEXT) {
                convertView = mLayoutInflater.inflate(R.layout.im_detail_item_text_left, null);
                holder.textContentTV = (TextView) convertView.findViewById(R.id.im_item_content_tv);
                holder.textContentTV.setOnLongClickListener(this);
            } else if (type == ITEN_TYPE_LEFT_AUDIO) {
                convertView = mLayoutInflater.inflate(R.layout.im_detail_item_audio_left, null);
                holder.audioContentIV = (ImageView) convertView.findViewById(R.id.im_item_content_iv);
                holder.audioContentIV.setOnClickListener(this);
                holder.audioContentIV.setOnLongClickListener(this);
                holder.audioLengthTV = (TextView) convertView.findViewById(R.id.im_item_length_tv);
                holder.newFlagIV = (ImageView) convertView.findViewById(R.id.im_item_new_iv);
            }
            // Every layout has the avatar and time views, so they are looked up after the per-type
            // branch.
            holder.headerIV = (ImageView) convertView.findViewById(R.id.im_item_header);
            holder.sendTimeTV = (TextView) convertView.findViewById(R.id.im_item_time);
            holder.headerIV.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatContent data = mData.get(position);
        if (data.fromMe) {
            // Own avatar: reuse the cached drawable, else decode the local file into a new cached
            // drawable, else load it from the URL.
            if (myHeadDrawable != null && myHeadDrawable.getBitmap() != null && !myHeadDrawable.getBitmap().isRecycled()) {
                holder.headerIV.setImageDrawable(myHeadDrawable);
            } else {
                if (mHeadPhoto != null && mHeadPhoto.exists()) {
                    myHeadDrawable = new RecyclingBitmapDrawable(mContext.getResources(), BitmapFactory.decodeFile(mHeadPhoto.getPath()));
                    holder.headerIV.setImageDrawable(myHeadDrawable);
                } else {
                    SBDApplication.getInstance().getImageFetcher().loadImage(mMyUserDto.getHeadphoto(), holder.headerIV);
                }
            }
        } else {
            SBDApplication.getInstance().getImageFetcher().loadImage(mChatToUserDto.getHeadphoto(), holder.headerIV);
        }

        // Every branch sets tags and visibility again on each call, because a recycled row still
        // holds the previous message's values.
        switch (type) {
        case ITEN_TYPE_LEFT_TEXT:
            holder.textContentTV.setText(data.text);
            holder.textContentTV.setTag(data);
            break;
        case ITEN_TYPE_LEFT_AUDIO:
            holder.audioContentIV.setTag(data);
            // audioViewWidth sets the bubble's minimum width for each message.
            holder.audioContentIV.setMinimumWidth(data.audioViewWidth);
            holder.audioLengthTV.setText(data.audioLengthText);
            // The unread dot stays visible until the audio is played, because playing it in
            // onClick sets readed.
            holder.newFlagIV.setVisibility(data.readed ? View.GONE : View.VISIBLE);

            // isPlaying picks the icon; the player callbacks in onClick call notifyDataSetChanged,
            // so this is read again when playback starts, ends or fails.
            if (data.isPlaying) {
                holder.audioContentIV.setImageResource(R.drawable.audio_msg_play_ic);
            } else {
                holder.audioContentIV.setImageResource(R.drawable.audio_msg_ic);
            }
            break;
        case ITEN_TYPE_RIGHT_TEXT:
            holder.textContentTV.setText(data.text);
            holder.textContentTV.setTag(data);
            holder.sendStatusIV.setVisibility(data.sendSuccess ? View.GONE : View.VISIBLE);
            holder.sendStatusIV.setTag(data);
            break;
        case ITEN_TYPE_RIGHT_AUDIO:
            holder.audioContentIV.setTag(data);
            holder.audioContentIV.setMinimumWidth(data.audioViewWidth);
            holder.audioLengthTV.setText(data.audioLengthText);
            holder.sendStatusIV.setVisibility(data.sendSuccess ? View.GONE : View.VISIBLE);
            holder.sendStatusIV.setTag(data);

            if (data.isPlaying) {
                holder.audioContentIV.setImageResource(R.drawable.audio_msg_play_right_ic);
            } else {
                holder.audioContentIV.setImageResource(R.drawable.audio_msg_right_ic);
            }
            break;
        }

        holder.headerIV.setTag(data);
        ChatContent preData;
        // The time label shows on the first row and wherever this message is at least 1800000 ms
        // after the previous one; for example, previous at 10:00 and this at 10:29 gives 1740000
        // and hides it, while 10:30 gives exactly 1800000 and shows it.
        if (position - 1 >= 0) {
            preData = mData.get(position - 1);
            if (data.time - preData.time >= 1800000L) {
                holder.sendTimeTV.setVisibility(View.VISIBLE);
                holder.sendTimeTV.setText(Util.formatTimeMsgUI(data.time));
            } else {
                holder.sendTimeTV.setVisibility(View.GONE);
            }
        } else {
            holder.sendTimeTV.setVisibility(View.VISIBLE);
            holder.sendTimeTV.setText(Util.formatTimeMsgUI(data.time));
        }
        return convertView;
    }


    @Override
    public boolean onLongClick(View view) {
        // Image content views are audio bubbles and text views are text bubbles, so the view id
        // tells showDialog which kind was pressed.
        switch (view.getId()) {
        case R.id.im_item_content_iv:
            ChatContent chat = (ChatContent) view.getTag();
            showDialog(true,chat);
            break;
        case R.id.im_item_content_tv:
            ChatContent data = (ChatContent) view.getTag();
            showDialog(false,data);
            break;
        }
        // Consumes the long click, so no click (playback) follows it.
        return true;
    }

    /**
     * "Copy" acts on text only; on audio it does nothing. "Delete" removes the message from the
     * shown list and the database.
     */
    private void showDialog(final boolean isAudio ,final ChatContent data){

        new AlertDialog.Builder(mContext)
                .setItems(new String[]{"复制", "删除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {//复制
                            if(!isAudio) {//文字复制
                                // ClipData and android.content.ClipboardManager exist from API 11
                                // (Honeycomb); older devices get the text clipboard class.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    android.content.ClipboardManager cm = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData = ClipData.newPlainText(null, data.text);
                                    cm.setPrimaryClip(clipData);
                                } else {
                                    android.text.ClipboardManager cm = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(data.text);
                                }
                                Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
                            }
                        } else if (which == 1) {//删除
                            // Removes the message from the shown list by equals, then deletes the
                            // stored row, so the list and the database stay in step.
                            mData.remove(data);
                            SBDDAOFactory.getDAO(ChatContentDAO.class).delete(data);
                            notifyDataSetChanged();
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the profile of whoever sent the tapped row: the own user for fromMe, otherwise
            // the chat partner.
            case R.id.im_item_header:

                ChatContent data = (ChatContent) view.getTag();
                Intent intent = new Intent(mContext, ShowUserInfoActivity.class);
                if (data.fromMe) {
                    intent.putExtra("UserDto", mMyUserDto);
                } else {
                    intent.putExtra("UserDto", mChatToUserDto);
                }

                mContext.startActivity(intent);
                mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                break;
            case R.id.im_item_content_iv:
                final ChatContent audioChat = (ChatContent) view.getTag();
                // The read flag is set in memory at once so the redraw hides the dot, while the
                // database write and the read-state broadcast run on a background task.
                if (!audioChat.readed) {
                    audioChat.readed = true;
                    TaskExecutor.executeTask(new Runnable() {
                        @Override
                        public void run() {
                            ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                            dao.markReaded(audioChat);

                            SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
                        }
                    });
                    notifyDataSetChanged();
                }

                // Tapping the bubble whose audio is already playing stops it; any other tap starts
                // this message, and the helper is given the message as well as its path.
                if (audioChat.audioPath != null && audioChat.audioPath.equals(mAudioRecorderHelper.getPlayingAudioPath()) && mAudioRecorderHelper.isPlaying()) {
                    mAudioRecorderHelper.stopPlaying();
                    notifyDataSetChanged();
                } else {
                    mAudioRecorderHelper.startPlaying(audioChat.audioPath, audioChat, new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            notifyDataSetChanged();
                        }
                    }, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            notifyDataSetChanged();
                        }
                    }, new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            notifyDataSetChanged();
                            // Returning false lets MediaPlayer also call the completion listener
                            // after the error.
                            return false;
                        }
                    });
                }
                break;
            case R.id.im_item_fail_iv:
                // Only failed own messages show this icon; confirming resends through the activity
                // by message kind, passing true, and the negative button just closes the dialog.
                final ChatContent chat = (ChatContent) view.getTag();

                new AlertDialog.Builder(mContext)
                        .setMessage("确认重发该消息?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (chat.isAudioType) {
                                    mContext.sendAudio(chat, true);
                                } else {
                                    mContext.sendText(chat, true);
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create().show();
                break;
        }
    }


    /**
     * Holds the row's child views so getView skips findViewById on recycled rows; which fields are
     * set depends on the row type.
     */
    class ViewHolder {
        ImageView headerIV;
        ImageView newFlagIV;
        ImageView sendStatusIV;
        TextView textContentTV;
        TextView sendTimeTV;
        TextView audioTimeTV;
        TextView audioLengthTV;
        ImageView audioContentIV;
    }
}
