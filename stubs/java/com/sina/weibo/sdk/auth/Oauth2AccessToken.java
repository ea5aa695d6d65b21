/*
 * Stand-in of the Sina Weibo share SDK 3.x: an OAuth2 access token, read from the "access_token"
 * key of a bundle.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
	private String token;

	/** A missing "access_token" gives the token "". */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.token = bundle.getString("access_token", "");
		return accessToken;
	}

	public String getToken() {
		return token;
	}
}
