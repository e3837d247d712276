/*
 * Pairs one image path with a list of ReplyList entries; both start as null.
 */
package com.jalvonex.kuaiyou.bean;

import java.util.ArrayList;

public class ReplyInfoList{
		
	public String reply_image_url;//评论者图片路径
	public ArrayList<ReplyList> reply_list;//回复列表（array[replyList]）
}
