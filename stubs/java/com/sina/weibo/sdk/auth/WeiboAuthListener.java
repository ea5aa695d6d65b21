/*
 * Stand-in of the Sina Weibo share SDK 3.x: result of a web authorisation (never started by the
 * stand-in).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
