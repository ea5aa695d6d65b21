/*
 * Stand-in of the Sina Weibo share SDK 3.x: callbacks of what the Weibo app sends back.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	/** Implemented by the activity that shares; called by IWeiboShareAPI.handleWeiboResponse */
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
