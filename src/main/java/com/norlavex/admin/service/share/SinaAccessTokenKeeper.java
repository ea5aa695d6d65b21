package com.norlavex.admin.service.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token granted while sharing in SharedPreferences, so that later shares
 * can send it again.
 */
public class SinaAccessTokenKeeper {

    private static final String PREFERENCES_NAME = "tt_admin_weibo";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * The stored token, or null when none has been stored.
     */
    public static Oauth2AccessToken readAccessToken(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_ACCESS_TOKEN, "");
        if (token.length() == 0)
            return null;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCESS_TOKEN, token);
        return Oauth2AccessToken.parseAccessToken(bundle);
    }

    public static void writeAccessToken(Context ct, Oauth2AccessToken token) {
        if (token == null)
            return;
        SharedPreferences sp = ct.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).commit();
    }
}
