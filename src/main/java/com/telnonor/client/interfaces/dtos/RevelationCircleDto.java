package com.telnonor.client.interfaces.dtos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 圈子
 */
public class RevelationCircleDto implements Parcelable {
	//id	[圈子id]		长整型数字
	private String id;
	//name	[圈子名称]		字符串
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static final Creator<RevelationCircleDto> CREATOR = new Creator<RevelationCircleDto>() {

		@Override
		public RevelationCircleDto createFromParcel(Parcel source) {
			RevelationCircleDto circle = new RevelationCircleDto();
			circle.setId(source.readString());
			circle.setName(source.readString());
			return circle;
		}

		@Override
		public RevelationCircleDto[] newArray(int size) {
			return new RevelationCircleDto[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}
}
