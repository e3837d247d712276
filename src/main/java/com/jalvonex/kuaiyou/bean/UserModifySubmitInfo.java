/*
 * Holds the profile fields a user submits when editing their details. Each one is a public string
 * with a plain setter.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 修改用户资料提交的信息
 */
public class UserModifySubmitInfo {
	public String email;
	public String gender;
	public String imgurl;
	public String nickname;
	public String phone;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
