/*
 * Activity that receives the WeChat SDK callback: it builds the API with the app id from
 * resources, passes its launching intent to the SDK, and on a response shows a toast for the
 * result code and closes.
 */
package com.norlavex.admin.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI					api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String mAppId = getString(R.string.app_social_wechat_appid);
		// Registration with the same app id comes before handleIntent, which dispatches to onReq
		// or onResp on this activity.
		api = WXAPIFactory.createWXAPI(this, mAppId, false);
		api.registerApp(mAppId);
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only success, cancel and denial get a toast; other error codes show nothing.
		switch (resp.errCode) {
		/** 正常 */
			case BaseResp.ErrCode.ERR_OK:
				JToast.customize(this, getString(R.string.msg_share_okay), R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
		/** 发送取消 */
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				JToast.customize(this, getString(R.string.msg_share_cancel), R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
		/** 发送被拒绝 */
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				JToast.customize(this, getString(R.string.msg_share_reject), R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			}
		// The activity finishes after every response, whatever the code.
		finish();
	}
}
