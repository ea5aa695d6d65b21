/*
 * Stand-in of the Tencent QQ open SDK. There is no QQ app here: a share is accepted at once and the
 * listener gets onComplete with the JSON result {"ret":0}, later on the main thread, as after the
 * real QQ share returns. The last share's bundle is kept in lastShared, for a test to see what
 * reached QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;

public class Tencent {
	/** The params of the last shareToQQ */
	public static Bundle lastShared;

	public static Tencent createInstance(String appId, Context context) {
		// appId and context are ignored here, unlike the QQ SDK.
		return new Tencent();
	}

	/** params: the QQ share bundle (req_type, title, summary, targetUrl, appName...) */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		lastShared = params;
		final JSONObject result = new JSONObject(Collections.singletonMap("ret", 0));
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(result));
	}
}
