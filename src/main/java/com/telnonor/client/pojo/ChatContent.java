/*
 * Holds one chat message, text or voice, with its sender, receiver, time and read and send state,
 * in public fields that other code reads and writes directly. The two constructors with arguments
 * build local or outgoing messages, toChatContent builds a received message from a MessageDto, and
 * initAllField fills in the display fields and the fromMe flag afterwards. The static helpers turn
 * a voice length in seconds into its label text and its bar width in pixels, so the constructors
 * and initAllField derive both the same way.
 */
package com.telnonor.client.pojo;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.MessageDto;
import com.telnonor.client.tools.Util;

/**
 * 聊天内容的实体pojo
 * 
 */
public class ChatContent {

	public int _id;

	public String msgId;// 这个消息的ID
	public String fromUid;
	public String toUid;

	/** 是否当前操作用户自己发的 */
	public boolean fromMe = false;
	
	/** 是否为音频消息 */
	public boolean isAudioType = true;
	/** 消息的内容 */
	public String text;
	
	public String audioUrl;
	public String audioPath;

	/** 音频的单位为秒 */
	public int audioLength; 
	/** 只用于搭配UI的格式化好的显示文本，比如34秒，会显示34`` */ 
	public String audioLengthText;
	/** 显示在用户界面上的长度，随着audioLength的长度变化而变化 */ 
	public int audioViewWidth;
	/** 发送的时间戳 */
	public long time;

	/** 是否已读 */
	public boolean readed;

	/** 是否发送成功 */
	public boolean sendSuccess;

	public boolean isPlaying = false;

	public ChatContent() {

	}

	/**
	 * 语音对象的构造方法
	 * 
	 * @param path
	 *            音频的本地路径
	 * @param send_time
	 *            发送的时间戳
	 * @param audio_time
	 *            音频的长度，单位为秒
	 * @param fromMe
	 *            是否本人发送
	 * @param send_state
	 *            自己发的话表示是否发送成功
	 * @param readed
	 *            别人发的话表示是否已读
	 */
	public ChatContent(String path, long send_time, int audio_time,
			boolean fromMe, boolean send_state, boolean readed) {
		this.fromMe = fromMe;
		this.text = null;
		this.audioPath = path;
		this.time = send_time;
		this.audioLength = audio_time;
		this.audioLengthText = toShowAudioLengthText(audio_time);
		this.audioViewWidth = getAudioViewLength(audio_time);

		this.isAudioType = true;

		// Only one of the two flags comes from the caller: an own message always counts as read,
		// and a message from someone else always counts as sent.
		if (fromMe) {
			this.readed = true;
			this.sendSuccess = send_state;
		} else {
			this.sendSuccess = true;
			this.readed = readed;
		}
	}

	/**
	 * 文本对象的构造方法
	 * 
	 * @param text
	 *            文本
	 * @param send_time
	 *            发送的时间戳
	 * @param fromMe
	 *            是否本人发送
	 * @param send_state
	 *            自己发的话表示是否发送成功
	 */
	public ChatContent(String text, long send_time, boolean fromMe,
			boolean send_state) {
		this.fromMe = fromMe;
		this.text = text;
		this.audioPath = null;
		this.time = send_time;
		this.audioLength = 0;
		this.audioLengthText = null;
		this.audioViewWidth = 0;

		this.isAudioType = false;

		// Text messages are marked read whoever sent them, and only own messages take send_state.
		this.readed = true;

		if (fromMe) {
			this.sendSuccess = send_state;
		} else {
			this.sendSuccess = true;
		}
	}

	/**
	 * 根据主用户ID，完成数据的初始化<br>
	 * 1.格式化audio相关的长度，已显示的文本，布局宽度<br>
	 * 2.判断是否为自己发送
	 * 
	 * @param mainUserId
	 */
	public void initAllField(String mainUserId) {
		// Only voice messages get a label and width; a voice message from toChatContent still has
		// audioLength 0 unless it was set before this call, which gives an empty label and the
		// minimum width.
		if (isAudioType) {
			this.audioLengthText = toShowAudioLengthText(audioLength);
			this.audioViewWidth = getAudioViewLength(audioLength);
		}

		// mainUserId must not be null or this throws NullPointerException; a null fromUid just
		// gives false.
		this.fromMe = mainUserId.equals(fromUid);
	}

	/**
	 * 音频布局条的宽度，范围在1xmin---3xmin，其中min代表一个布局条的最小宽度<br>
	 * 如果小于等于5秒，则为1X长度<br>
	 * 如果大于5秒，小于等于60秒，则随长度在1X-3X之间<br>
	 * 大于60秒，则都为3X长度
	 * 
	 * @param audio_length
	 * @return 布局条的宽度
	 */
	public static int getAudioViewLength(int audio_length) {
		SBDApplication context = SBDApplication.getInstance();
		// Reads the minimum bar width in pixels from the dimension resources on every call.
		int base = context.getResources().getDimensionPixelSize(R.dimen.min_audio_view_width);
		int real = base;

		if (audio_length <= 5) {
			real = base;
		} else if (audio_length > 5 && audio_length <= 60) {
			// Multiplication comes before division, so integer truncation happens once: with a
			// base of 100 px, 30 seconds gives 100 + 6000/60 = 200 and 6 seconds gives 100 +
			// 1200/60 = 120; 60 seconds reaches exactly three times base, matching the branch
			// below.
			real += base * 2 * audio_length / 60;
		} else {
			real = base * 3;
		}

		return real;
	}

	/**
	 * 格式化语音的时间，以mm'ss''形式显示在界面上
	 * 
	 * @param audio_time
	 * @return 显示的文本
	 */
	public static String toShowAudioLengthText(int audio_time) {
		int str_text = 0;
		String show_text = "";

		// Zero or negative lengths give an empty label.
		if (audio_time <= 0) {
			return "";
		}

		// Up to a minute shows seconds only, so 45 gives 45''.
		if (audio_time <= 60) {
			str_text = audio_time;
			show_text = str_text + "''";
		} else if (audio_time <= 3600) {
			str_text = audio_time / 60;
			show_text += str_text;
			show_text += "'";

			str_text = audio_time % 60;
			show_text += str_text;
			show_text += "''";
		} else {
			// Over an hour only whole minutes are shown with a trailing plus sign, so 4000 gives
			// 66'+.
			str_text = audio_time / 60;
			show_text += (str_text + "'+");
		}
		return show_text;
	}

	/**
	 * 由收到的消息构造一个对象
	 * 
	 * @param mainUserId
	 * @param dto
	 * @return
	 */
	public static ChatContent toChatContent(String mainUserId, MessageDto dto) {
		ChatContent info = new ChatContent();

		info.msgId = dto.getId();
		info.fromUid = dto.getSenduserid();
		info.toUid = mainUserId;
		// A received message is always from someone else, unread and already sent.
		info.fromMe = false;
		info.time = Util.formatTime(dto.getTime());
		info.readed = false;
		info.sendSuccess = true;

		// Content type 1 is text and 2 is a voice URL; any other value leaves text and audioUrl
		// null while isAudioType keeps its default of true.
		if ("1".equals(dto.getContenttype())) {
			info.text = dto.getContent();
			info.isAudioType = false;
		} else if ("2".equals(dto.getContenttype())) {
			info.audioUrl = dto.getContent();
			info.isAudioType = true;
		}

		return info;
	}

	@Override
	public String toString() {
		return "ChatContent [_id=" + _id + ", msgId=" + msgId + ", fromUid="
				+ fromUid + ", toUid=" + toUid + ", fromMe=" + fromMe
				+ ", isAudioType=" + isAudioType + ", text=" + text
				+ ", audioUrl=" + audioUrl + ", audioPath=" + audioPath
				+ ", audioLength=" + audioLength + ", audioLengthText="
				+ audioLengthText + ", audioViewWidth=" + audioViewWidth
				+ ", time=" + time + ", readed=" + readed + ", sendSuccess="
				+ sendSuccess + ", isPlaying=" + isPlaying + "]";
	}

}
