/*
 * Stand-in of the Sina Weibo share SDK 3.x: single-object message (older Weibo apps). Only web pages
 * are shared here, so the media object is a WebpageObject.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public WebpageObject mediaObject;
}
