package com.jalvonex.kuaiyou.bean;

/**
 * 评论列表bean
 */
public class CommentInfo {
	
	public String cid;//评论id
	public String uname;//评论用户
	public String date;//评论时间
	public String uimage;//用户头像地址
	public String content;//评论内容
	/**
	 * Null until assigned.
	 */
	public Reply reply;
	
	/**
	 * This is a non-static inner class, so code that creates one needs an enclosing CommentInfo
	 * instance.
	 */
	public class Reply{
		public String uname;//被回复用户
		public String content;//被回复内容
	}
}
