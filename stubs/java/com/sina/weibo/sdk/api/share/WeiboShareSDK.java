/*
 * Stand-in of the Sina Weibo share SDK 3.x. It acts as if a Weibo app of API level 10351 (multi-object
 * messages) is installed: a share request is accepted at once, and its result comes back the way the
 * Weibo app returns it, by starting the calling activity's own class again with
 * FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP (so a running instance gets it in onNewIntent)
 * with the response (errCode 0 and the request's transaction) in the intent. The activity passes that
 * intent to handleWeiboResponse, which calls its onResponse. No web authorisation happens, so the
 * WeiboAuthListener is never called. The last request sent is kept in lastSent, for a test to see
 * what reached Weibo.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {
	private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "_weibo_transaction";
	/** API level of the (pretended) installed Weibo app */
	private static final int SUPPORT_API = 10351;
	/** The request the last sendRequest handed to Weibo */
	public static BaseRequest lastSent;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		// context and appKey are ignored here, while the Weibo SDK keeps the appKey for
		// registerApp.
		return new WeiboShareAPI();
	}

	private static class WeiboShareAPI implements IWeiboShareAPI {
		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return true;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendRequest(Activity activity, BaseRequest request) {
			lastSent = request;
			Intent intent = new Intent(activity, activity.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_ERR_CODE, 0);
			intent.putExtra(EXTRA_TRANSACTION, request.transaction);
			activity.startActivity(intent);
			return true;
		}

		@Override
		public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
				WeiboAuthListener authListener) {
			return sendRequest(activity, request);
		}

		/** Returns false when the intent carries no response. */
		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (!intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResponse(resp);
			return true;
		}
	}
}
