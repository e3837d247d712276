package com.jalvonex.kuaiyou.bean;

/**
 * 回复列表
 */
public class ReplyList{
	
	public String reply_id;//回复id
	public String reply_content;//回复内容
	public String reply_createtime;//回复创建时间
	public ReplyUser reply_user;//回复用户

}
