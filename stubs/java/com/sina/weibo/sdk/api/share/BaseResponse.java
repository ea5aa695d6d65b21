/*
 * Stand-in of the Sina Weibo share SDK 3.x: the share result the Weibo app returns, read by
 * IWeiboShareAPI.handleWeiboResponse. errCode: 0 ok, 1 cancelled, 2 failed (with errMsg).
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
	/** The transaction of the request this answers */
	public String transaction;
}
