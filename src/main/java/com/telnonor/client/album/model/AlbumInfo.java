package com.telnonor.client.album.model;

import java.io.Serializable;
import java.util.List;

/**
 * 相册: 封面, 名称和照片列表
 */
public class AlbumInfo implements Serializable {
	//封面图片 (file:// uri)
	private String path_file;
	//相册名称
	private String name_album;
	//照片列表
	private List<PhotoInfo> list;

	public String getPath_file() {
		return path_file;
	}

	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}

	public String getName_album() {
		return name_album;
	}

	public void setName_album(String name_album) {
		this.name_album = name_album;
	}

	public List<PhotoInfo> getList() {
		return list;
	}

	public void setList(List<PhotoInfo> list) {
		this.list = list;
	}
}
