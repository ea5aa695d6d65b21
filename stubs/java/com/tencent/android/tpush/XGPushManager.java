/*
 * Stand-in of the Tencent XG push SDK. There is no push service here: registerPush always succeeds
 * and hands back a device token that is a random id made once per install and kept in the
 * stand-in's own SharedPreferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	private static final String PREFS = "xg_push_standin";
	private static final String KEY_TOKEN = "device_token";

	/**
	 * Passes the device token to callback.onSuccess(token, 0), later on the main thread, as the
	 * real registration does once the push service answers.
	 */
	public static void registerPush(Context context, final XGIOperateCallback callback) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_TOKEN, token).apply();
		}
		final String deviceToken = token;
		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceToken, 0));
	}
}
