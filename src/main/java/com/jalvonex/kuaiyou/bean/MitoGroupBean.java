package com.jalvonex.kuaiyou.bean;

import java.util.ArrayList;

/**
 * totalcount is a String. replyinfo and list stay null until they are assigned.
 */
public class MitoGroupBean {

	public String totalcount;// String 帖子总数
	public String title;// String 帖子标题
	public ArrayList<ReplyInfoList> replyinfo;// array[replyInfoList]

	public ArrayList<String> list;

}
