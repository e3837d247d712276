package com.jalvonex.kuaiyou.bean;

/**
 * 评论的回复用户
 */
public class ReplyUser{
	
	public String uid;//用户id
	public String nickname;//用户昵称

}
