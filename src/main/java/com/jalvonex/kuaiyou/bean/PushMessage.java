/*
 * Holds one push message as four public string fields, with no behaviour.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 推送消息
 */
public class PushMessage {
	
	public String msgid;
	public String content;
	public String type;
	public String appid;
}
