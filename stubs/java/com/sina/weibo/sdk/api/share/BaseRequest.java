/*
 * Stand-in of the Sina Weibo share SDK 3.x: base of the requests sent to the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
	/** Caller's id of the request; the response carries it back */
	public String transaction;
}
