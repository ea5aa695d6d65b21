/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk): the share request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
	public static class Req extends BaseReq {
		/** Send to a chat */
		public static final int WXSceneSession = 0;
		/** Post to Moments */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
