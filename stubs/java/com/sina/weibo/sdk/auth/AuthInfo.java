/*
 * Stand-in of the Sina Weibo share SDK 3.x: app key, redirect URL and scope for web authorisation.
 * The stand-in never authorises through the web, so nothing reads them.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
