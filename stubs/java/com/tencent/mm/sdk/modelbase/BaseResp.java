/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk): the response WeChat returns to the
 * app's WXEntryActivity, read by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	/** The transaction of the request this answers */
	public String transaction;
}
