/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk). There is no WeChat app here: a sent
 * request is accepted at once, and its result comes back the way WeChat returns it, by starting the
 * app's own <package>.wxapi.WXEntryActivity with the response (ERR_OK and the request's
 * transaction) in the intent; handleIntent there reads it and calls the handler's onResp.
 * The last request sent is kept in lastSent, for a test to see what reached WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
	/** The request the last accepted sendReq handed to WeChat */
	public static BaseReq lastSent;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// appId and checkSignature are ignored here; the WeChat SDK checks the WeChat app's
		// signature when checkSignature is true.
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private final Context context;
		private String registeredAppId;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			registeredAppId = appId;
			return true;
		}

		/** Returns false when the app id is not registered yet. */
		@Override
		public boolean sendReq(BaseReq req) {
			if (registeredAppId == null) {
				return false;
			}
			lastSent = req;
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			context.startActivity(intent);
			return true;
		}

		/** Returns false when the intent carries no response. */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (!intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
