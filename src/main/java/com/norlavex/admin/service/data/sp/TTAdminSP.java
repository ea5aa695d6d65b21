/*
 * Wraps one private SharedPreferences file named by TT_APP and defines the key names stored in it.
 * Getters read straight from the preferences and return the given default when the key is absent.
 * Each setter opens a fresh editor, puts one value and applies it. TTAdminAccount reads and writes
 * its login keys through this class.
 */
package com.norlavex.admin.service.data.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class TTAdminSP
{
    private SharedPreferences           sp;
    /**
     * Reassigned by every setter call; each write uses its own editor.
     */
    private SharedPreferences.Editor    editor;

    /**
     * Every TTAdminSP built with a Context opens this same file, so separate instances read and
     * write the same stored values.
     */
    public static final String TT_APP = "tt_admin";

    // homepage - background
    public static final String TT_HOMEPAGE_COLOR_BG = "tt_homepage_color_bg";

    // homepage - panel
    public static final String TT_HOMEPAGE_COLOR_PANEL = "tt_homepage_color_panel";

    // homepage - text
    public static final String TT_HOMEPAGE_COLOR_TEXT = "tt_homepage_color_text";

    // homepage - title
    public static final String TT_HOMEPAGE_COLOR_TITLE = "tt_homepage_color_title";

    // search
    public static final String TT_SEARCH_HISTORY = "tt_admin_search_history";

    // recommendation - monthly
    public static final String TT_MONTH_PRODUCTS = "tt_admin_recommendation_month_products";
    public static final String TT_MONTH_BANNER = "tt_admin_recommendation_month_banner";

    // conversation
    public static final String TT_CHANNEL_ACTIVE = "tt_admin_channel_active";

    // recommendation
    public static final String TT_RECOMMENDATION = "tt_admin_recommendation";

    // login
    public static final String TT_USER_ID = "tt_admin_userid";
    public static final String TT_AGENT_ID = "tt_admin_agent_id";
    public static final String TT_AGENT_CODE = "tt_admin_agent_code";
    public static final String TT_AGENT_NAME = "tt_admin_agent_name";

    public static final String TT_USER_NAME = "tt_admin_username";
    public static final String TT_NICKNAME = "tt_admin_nickname";
    public static final String TT_PASSWORD = "tt_admin_password";
    public static final String TT_MOBILE = "tt_admin_mobile";
    public static final String TT_EMAIL = "tt_admin_email";
    public static final String TT_GENDER = "tt_admin_gender";
    /**
     * Changing any of these key strings leaves values saved under the old name unreachable, and
     * reads fall back to their defaults.
     */
    public static final String TT_AVATAR = "tt_admin_image";

    public static final String TT_TOKEN = "tt_admin_token";
    public static final String TT_TOKEN_XG = "tt_admin_xgtoken";

    // initiation
    public TTAdminSP(Context ct)
    {
        // shared preference
        this.sp = ct.getSharedPreferences(TT_APP, Context.MODE_PRIVATE);
    }

    // operation
    public int getInt(String key, int dft)
    {
        // Reading a key that was stored as a different type throws ClassCastException rather than
        // returning dft.
        return this.sp.getInt(key, dft);
    }
    public void setInt(String key, int value)
    {
        editor = this.sp.edit();
        editor.putInt(key, value);
        // apply updates the in-memory values at once, so a getInt right after sees the new value,
        // while the disk write happens in the background and reports no success result.
        editor.apply();
    }
    public boolean getBoolean(String key, boolean dft)
    {
        return this.sp.getBoolean(key, dft);
    }
    public void setBoolean(String key, boolean value)
    {
        editor = this.sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public String getStr(String key, String dft)
    {
        return this.sp.getString(key, dft);
    }
    public void setStr(String key, String value)
    {
        editor = this.sp.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
