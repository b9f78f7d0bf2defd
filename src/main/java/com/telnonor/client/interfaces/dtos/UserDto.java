/*
 * Holds a user's public profile, bucket count and default circle. Apart from plain accessors it
 * only adds Parcelable support, so the parcel layout below is the one contract that subclasses and
 * other components rely on.
 */
package com.telnonor.client.interfaces.dtos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息
 * Parcelable only: ChatUser extends it and reads the parcel in the order writeToParcel writes it
 * (id, nickname, headphoto, sex, province, city, age, sign, bucketnumber). circleid and circlename
 * are not parcelled.
 */
public class UserDto implements Parcelable {
	//id	[用户id]		长整型数字
	private String id;
	//nickname	[昵称]		字符串
	private String nickname;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//sex	[性别]		男/女
	private String sex;
	//province	[省份]		字符串
	private String province;
	//city	[城市]		字符串
	private String city;
	//age	[年龄段]		00/90/80/70
	private String age;
	//sign	[签名]		字符串
	private String sign;
	//bucketnumber	[铁铲数]		整型数字
	private int bucketnumber;
	//circleid	[默认圈子id]		长整型数字
	private String circleid;
	//circlename	[默认圈子名称]		字符串
	private String circlename;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadphoto() {
		return headphoto;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getBucketnumber() {
		return bucketnumber;
	}

	public void setBucketnumber(int bucketnumber) {
		this.bucketnumber = bucketnumber;
	}

	public String getCircleid() {
		return circleid;
	}

	public void setCircleid(String circleid) {
		this.circleid = circleid;
	}

	public String getCirclename() {
		return circlename;
	}

	public void setCirclename(String circlename) {
		this.circlename = circlename;
	}

	/**
	 * Always builds a plain UserDto through the setters. After a round trip circleid and
	 * circlename are null, whatever they held before.
	 */
	public static final Creator<UserDto> CREATOR = new Creator<UserDto>() {

		@Override
		public UserDto createFromParcel(Parcel source) {
			UserDto user = new UserDto();
			user.setId(source.readString());
			user.setNickname(source.readString());
			user.setHeadphoto(source.readString());
			user.setSex(source.readString());
			user.setProvince(source.readString());
			user.setCity(source.readString());
			user.setAge(source.readString());
			user.setSign(source.readString());
			// bucketnumber is read last with readInt because writeToParcel writes it last with
			// writeInt. Reading it earlier would shift every value after it.
			user.setBucketnumber(source.readInt());
			return user;
		}

		@Override
		public UserDto[] newArray(int size) {
			return new UserDto[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The eight strings go before the int. Changing this order breaks CREATOR and any subclass
	 * that reads the same layout.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(nickname);
		dest.writeString(headphoto);
		dest.writeString(sex);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(age);
		dest.writeString(sign);
		dest.writeInt(bucketnumber);
	}
}
