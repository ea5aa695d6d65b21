/*
 * Stand-in of the Tencent XG push SDK: base of the app's push receiver. A pushed text message
 * arrives as a broadcast with action ACTION_PUSH_MESSAGE, sent to the app's package, with the
 * extras EXTRA_TITLE, EXTRA_CONTENT and EXTRA_CUSTOM_CONTENT (all strings), and is handed to
 * onTextMessage. Nothing in the stand-in sends such broadcasts; the app's receiver must be declared
 * in the manifest with this action.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	/** The message's custom key/value pairs, as a JSON object string */
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast becomes a text message here; XG's receiver dispatches by action.
		onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
				intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
