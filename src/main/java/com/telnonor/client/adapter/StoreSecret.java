package com.telnonor.client.adapter;

import java.io.Serializable;

/**
 * 埋秘密时在各页面之间传递的内容（extra "storesecret"）。
 */
public class StoreSecret implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 1 文字，2 语音 */
	private int type;
	/** 文字内容 */
	private String content;
	/** 本地语音文件路径 */
	private String audio;
	/** 1 单人挖，2 多人挖 */
	private int number;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
