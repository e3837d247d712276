/*
 * Holds the app id, comment text and reply id for a comment submission, set through plain setters.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 提交评论的信息
 */
public class CommentSubmitInfo {
	public String appid;
	public String comment;
	public String replyid;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setReplyid(String replyid) {
		this.replyid = replyid;
	}
}
