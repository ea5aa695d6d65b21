/*
 * Sends a signed POST through the base request and reads the JSON reply for a listener. A reply
 * with msgCode 0 is a success and its msgDesc value goes to the listener; any other code is a
 * failure, with -1 for a transport error and -2 when the reply can't be parsed or lacks msgCode. A
 * successful login reply is first stored into the account singleton, and code 12 on any other call
 * starts a fresh login with the stored credentials, reported to the same listener under ID_LOGIN.
 */
package com.norlavex.admin.service.network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.lannorix.alib.network.JHttpBaseRequest;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;

import java.util.HashMap;
import java.util.Map;

public class JHttpPostRequest extends JHttpBaseRequest {
    private static final String TAG = JHttpPostRequest.class.getSimpleName();

    private static final String RESPONSE_CODE = "msgCode";
    private static final String RESPONSE_DATA = "msgDesc";

    private String identifier;
    private Context ct;
    private JHttpRequestInterface listener;

    public JHttpPostRequest(Context ct, JHttpRequestInterface listener, String identifier, String url, Map<String, String> params, String pdString) {
        super(ct, identifier, url, METHOD_POST, params, pdString);
        this.ct = ct;
        this.listener = listener;
        this.identifier = identifier;
    }

    @Override
    public void processResponse(String response) {
        try {
            JSimpleJSONObject result = new JSimpleJSONObject(response);
            if (result.containsKey(RESPONSE_CODE)) {
                int code = result.getInteger(RESPONSE_CODE, -1);
                switch (code) {
                    case 0:
                        // Account data is stored before the listener runs, so the listener can
                        // read the new id and token; this covers both a user login and the one
                        // started by checkTokenExpire.
                        if (identifier.equals(HttpRequestHelper.ID_LOGIN))
                            handleReLogin(result.getObject(RESPONSE_DATA));
                        listener.onJHttpRequestSuccess(identifier, result.getObject(RESPONSE_DATA));
                        break;
                    default:
                        // Code 12: token expired
                        if (!identifier.equals(HttpRequestHelper.ID_LOGIN) && code == 12)
                            checkTokenExpire();
                        // The original call is still reported as failed with its code and is not
                        // resent; skipping re-login for ID_LOGIN keeps a failing login from
                        // starting another login.
                        listener.onJHttpRequestFailed(identifier, code);
                        break;
                }
            } else listener.onJHttpRequestFailed(identifier, -2);//parse error
        } catch (Exception e) {
            // Any exception in the try block, including one thrown from handleReLogin or from the
            // listener's own callbacks, lands here and is reported as -2.
            listener.onJHttpRequestFailed(identifier, -2);
            e.printStackTrace();
        }
    }

    @Override
    public void processErrorResponse(String message) {
        listener.onJHttpRequestFailed(identifier, -1);
        Log.e(TAG, message);
    }

    /**
     * Log in again with the stored credentials after the token expired
     */
    private void checkTokenExpire() {
        TTAdminAccount account = TTAdminAccount.getInstance(ct);

        // Prepare data and url
        HashMap<String, Object> data = new HashMap<>();
        data.put("username", account.getAuthInfo().first);
        data.put("pwd", account.getAuthInfo().second);
        data.put("device_type", "a");
        data.put("device_token", account.getTokenXG());
        String url = HttpRequestHelper.genURL(ct, R.string.api_account_login);
        // auth is false because this call carries username and password instead of the expired id
        // and token.
        Map<String, String> params = HttpRequestHelper.genParams(ct, data, false);

        // Send request
        JHttpPostRequest request = new JHttpPostRequest(ct, listener, HttpRequestHelper.ID_LOGIN, url, params, "");
        request.execute(TTApplication.getInstance());
    }

    /**
     * Store the account info from a login response
     */
    private void handleReLogin(Object result) {
        // Convert response to JSimpleJSONObject
        JSimpleJSONObject info = new JSimpleJSONObject(result.toString());
        JSimpleJSONObject agent = info.getJSONObject("agent");
        JSimpleJSONObject image = info.getJSONObject("profile_img");

        // Construct stored avatar
        String avatar = "";
        if (image != null) {
            String cat = image.getString("cat", "");
            String key = image.getString("image_key", "");
            // Avatar is cat/key when either part is non-empty, e.g. cat "user" with an empty key
            // gives "user/"; both empty leave it blank.
            if (cat.length() > 0 || key.length() > 0) avatar = cat + "/" + key;
        }
        TTAdminAccount account = TTAdminAccount.getInstance(ct);
        // Missing fields fall back to -1 or an empty string; the reply must contain an agent
        // object, whose fields are read directly.
        account.setID(info.getInteger("id", -1));
        account.setToken(info.getString("token", ""));
        account.setAgentID(agent.getInteger("id", -1));
        account.setAgentInfo(new Pair<>(agent.getString("code", ""), agent.getString("name_zh_CN", "")));
        account.setAvatar(avatar);
        account.setNickname(info.getString("nickname", ""));
        account.setGender(info.getString("gender", ""));
        account.setContactInfo(new Pair<>(info.getString("mobile", ""), info.getString("email", "")));
    }
}
