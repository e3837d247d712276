package com.jalvonex.kuaiyou.bean;

/**
 * 用户信息
 */
public class FirstUser {

	public String uid; // uid String 用户ID
	public String email; // email String 用户邮箱
	/**
	 * coin is a String here, while the gift bag beans hold coin as an int.
	 */
	public String coin; // coin String 用户金币数
	public String imgurl; // imgurl String 用户头像图片地址
	public String gender;// gender String 用户性别
	public String nickname; // nickname String 用户昵称
	public String phone; // phone String 用户电话
	public String aid;
}
