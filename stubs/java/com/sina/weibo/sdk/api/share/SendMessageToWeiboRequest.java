/*
 * Stand-in of the Sina Weibo share SDK 3.x: share request with a single-object message.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;
}
