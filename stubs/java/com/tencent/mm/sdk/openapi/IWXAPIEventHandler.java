/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk): the app's handler of what WeChat
 * sends back (IWXAPI.handleIntent calls it).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
