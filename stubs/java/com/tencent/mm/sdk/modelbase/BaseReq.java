/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk): base of the requests sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** Caller's id of the request; the response carries it back */
	public String transaction;
}
