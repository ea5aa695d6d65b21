/*
 * Builds the server addresses and signed POST parameters used by the request classes, and turns
 * API error codes into text for the user. Each root address comes from string resources chosen by
 * the application mode, and the URL builders append resource paths to those roots. genParams
 * serialises the request map to JSON, signs that text with an MD5 hash over it plus a secret
 * resource, and sends both with a channel string. The identifier constants name each API call and
 * also form the lookup keys for error strings specific to each call.
 */
package com.norlavex.admin.service.network;

import android.content.Context;

import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.JHash;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

public class HttpRequestHelper {
    public final static String TAG = HttpRequestHelper.class.getSimpleName();

    /**
     * Reference for identifiers
     */
    public final static String ID_LOGIN = "API_login";
    /**
     * Identifiers are passed to the request classes and echoed back to listeners;
     * translateErrorCode lowercases them into resource names, so ID_LOGIN with code 3 looks up
     * error_api_login_3.
     */
    public final static String ID_SMS_SEND = "API_sms_send";
    public final static String ID_UPDATE_INFO = "API_update_info";
    public final static String ID_SMS_PASSWORD = "API_sms_password";
    public final static String ID_PR_CREATE = "API_pr_create";
    public final static String ID_CR_CREATE = "API_cr_create";
    public final static String ID_CR_JOIN = "API_cr_join";
    public final static String ID_FETCH_CHANNEL = "API_fetch_channel";
    public final static String ID_FETCH_MSG = "API_fetch_msg";
    public final static String ID_FETCH_SNAP = "API_fetch_snap";
    public final static String ID_CHANNEL_INFO = "API_channel_info";
    public final static String ID_KEEPALIVE = "API_keepalive";
    public final static String ID_SEND_MSG = "API_send_msg";
    public final static String ID_SEND_PIC = "API_send_pic";
    public final static String ID_SEND_SNAPSHOT = "API_send_snapshot";
    public final static String ID_USER_SEARCH = "API_user_search";
    public final static String ID_LOGOUT = "API_logout";
    public final static String ID_RESPONSE_LIST = "API_response_list";
    public final static String ID_PR_TO_CR = "API_pr_to_cr";
    public final static String ID_RESPONSE_SERVICES = "API_response_services";
    public final static String ID_RESPONSE_TOURS = "API_response_tours";
    public final static String ID_RESPONSE_SNAPSHOTS = "API_response_snapshots";
    public final static String ID_RESPONSE_CREATE = "API_response_create";
    public final static String ID_SERVICES = "API_services";
    public final static String ID_TOURS = "API_tours";
    public final static String ID_FETCH_TOUR = "API_fetch_tour";
    public final static String ID_REQUEST_LIST = "API_request_list";

    public final static String ID_ORDER_LIST = "API_order_list";
    public final static String ID_ORDER_DETAILS = "API_order_details";
    public final static String ID_RATING_LIST = "API_rating_list";

    public final static String ID_ORDER_CREATE = "API_order_create";
    public final static String ID_TOURIST_CONFIRM = "API_tourist_confirm";

    public static String getRootHttps(Context ct) {
        // Any mode other than PRO falls back to the dev resource; getRootHttp and getRootFile
        // follow the same rule.
        return (TTApplication.getMode().equals(TTApplication.MODE.PRO)) ? ct.getString(R.string.sys_api_root_pro) : ct.getString(R.string.sys_api_root_dev);
    }

    public static String getRootHttp(Context ct) {
        return (TTApplication.getMode().equals(TTApplication.MODE.PRO)) ? ct.getString(R.string.sys_api_root_http_pro) : ct.getString(R.string.sys_api_root_http_dev);
    }

    public static String getRootFile(Context ct) {
        return (TTApplication.getMode().equals(TTApplication.MODE.PRO)) ? ct.getString(R.string.sys_api_file_pro) : ct.getString(R.string.sys_api_file_dev);
    }

    public static String genImageURL(Context ct, String pic) {
        // Plain-HTTP root, then the image-load path, then the picture key as given, joined with no
        // encoding.
        return getRootHttp(ct) + ct.getString(R.string.api_system_image_load) + pic;
    }

    public static String genSoundURL(Context ct, String key) {
        return getRootHttp(ct) + ct.getString(R.string.api_system_sound_load) + key;
    }

    public static String genImageThumbURL(Context ct, String pic) {
        // Same as genImageURL with the thumbnail suffix appended after the key, so key p yields
        // root + load path + p + thumb suffix.
        return getRootHttp(ct) + ct.getString(R.string.api_system_image_load) + pic + ct.getString(R.string.api_system_image_thumb);
    }

    /**
     * api is a string resource id for the endpoint path, appended to the HTTPS root.
     */
    public static String genURL(Context ct, int api) {
        return getRootHttps(ct) + ct.getString(api);
    }

    /**
     * Generate parameters for HttpPostRequest
     *
     * @param ct   Context to get string resource
     * @param data Map of data
     * @param auth Whether to include id/token
     */
    public static Map<String, String> genParams(Context ct, Map<String, Object> data, boolean auth) {
        // Step 1 generate data
        if (data == null) data = new HashMap<>();
        // A map passed in by the caller is filled in place, so id and token also end up in it,
        // overwriting any id or token keys already there.
        if (auth) {
            TTAdminAccount account = TTAdminAccount.getInstance(ct);
            data.put("id", account.getID());
            data.put("token", account.getToken());
        }
        JSONObject json = new JSONObject();
        json.putAll(data);

        // Step 2: generate hmac
        String hmac = JHash.genMd5Hash(json.toJSONString() + ct.getString(R.string.sys_api_secret));

        // Step 3: channel
        String channel = ct.getString(R.string.sys_api_channel);

        // Step 4: genParams
        Map<String, String> params = new HashMap<>();
        // The data field and the hash both come from toJSONString() on the same unchanged object,
        // so the signed text matches the sent text; adding keys to json after hashing would break
        // that match.
        params.put("data", json.toJSONString());
        params.put("hmac", hmac);
        params.put("channel", channel);

        return params;
    }

    /**
     * Negative codes are shared errors: the text is shown as a toast and an empty string is
     * returned, e.g. -2 looks up error_api_common_2. Zero and positive codes look up
     * error_<identifier>_<code> and return that text without showing it. A name with no resource
     * gives 0 from getIdentifier and the result stays empty.
     */
    public static String translateErrorCode(Context ct, String identifier, int code) {
        String error = "";
        if (code < 0) {
            // Common errors
            String tag = "error_api_common_" + Math.abs(code);
            int resource = ct.getResources().getIdentifier(tag, "string", ct.getPackageName());
            if (resource != 0)
                JToast.customize(ct, ct.getString(resource), R.mipmap.icon_toast, JToast.DFT_SHORT);
        } else {
            String tag = "error_" + identifier.toLowerCase(Locale.ROOT) + "_" + code;
            int resource = ct.getResources().getIdentifier(tag, "string", ct.getPackageName());
            if (resource != 0)
                error = ct.getString(resource);
        }
        return error;
    }
}
