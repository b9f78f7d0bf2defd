package com.telnonor.client.album.model;

import java.io.Serializable;

/**
 * 相册中的一张照片
 */
public class PhotoInfo implements Serializable {
	//图片 (file:// uri, 选中后作为PhotoDto的url)
	private String path_file;
	//是否选中
	private boolean choose;

	public String getPath_file() {
		return path_file;
	}

	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
