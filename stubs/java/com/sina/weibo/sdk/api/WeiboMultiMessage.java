/*
 * Stand-in of the Sina Weibo share SDK 3.x: multi-object message (Weibo app API level 10351 and
 * up). Only the media object is used here.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
}
