/*
 * Exercises the request helper and the POST reply handler without a live exchange. Parameters are
 * checked against an MD5 computed here over the data JSON plus the API secret resource. Reply
 * bodies go straight into processResponse, and a recording callback catches the outcome. Error
 * codes are translated per request identifier. The id and token set on the account singleton in
 * the first test are what the authenticated parameters carry.
 */
package com.norlavex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the network layer rests on: request parameters, reply handling, error texts. */
public class NetworkRulesTest extends AppTestBase {

    private final Context ct = RuntimeEnvironment.getApplication();

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032x pads leading zeros to give 32 lowercase
        // hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void paramsCarryDataHmacAndChannelAndAuthOnlyWhenAsked() throws Exception {
        TTAdminAccount account = TTAdminAccount.getInstance(ct);
        account.setID(7);
        account.setToken("tok");

        Map<String, Object> data = new HashMap<>();
        data.put("username", "li.ming");
        // With auth false, the data JSON holds only the caller's fields.
        Map<String, String> plain = HttpRequestHelper.genParams(ct, data, false);
        JSimpleJSONObject sent = new JSimpleJSONObject(plain.get("data"));
        assertEquals("li.ming", sent.getString("username", ""));
        assertFalse(sent.containsKey("id") || sent.containsKey("token"));
        // The hmac covers the exact data string followed by the secret, so it depends on that
        // string's key order and spacing.
        assertEquals(md5(plain.get("data") + ct.getString(R.string.sys_api_secret)), plain.get("hmac"));
        assertEquals(ct.getString(R.string.sys_api_channel), plain.get("channel"));

        // Null data with auth true still yields a data object, and it carries the account id and
        // token.
        JSimpleJSONObject authed = new JSimpleJSONObject(HttpRequestHelper.genParams(ct, null, true).get("data"));
        assertEquals(7, authed.getInteger("id", -1));
        assertEquals("tok", authed.getString("token", ""));
    }

    private static class Recorder implements JHttpRequestInterface {
        Object success;
        /**
         * Boxed so that null means the failure callback never ran.
         */
        Integer failure;

        @Override
        public void onJHttpRequestSuccess(String identifier, Object result) {
            success = result;
        }

        @Override
        public void onJHttpRequestFailed(String identifier, int code) {
            failure = code;
        }
    }

    private Recorder reply(String body) {
        Recorder r = new Recorder();
        // The body goes directly to processResponse. The identifier, address and empty parameters
        // are there only because the constructor takes them.
        new JHttpPostRequest(ct, r, HttpRequestHelper.ID_TOURS, "https://localhost/", new HashMap<>(), "").processResponse(body);
        return r;
    }

    @Test
    public void replyCodesReachSuccessOrFailure() {
        Recorder ok = reply("{\"msgCode\":0,\"msgDesc\":{\"n\":3}}");
        // On msgCode 0 the success result is msgDesc, read back here through its string form.
        assertEquals(3, new JSimpleJSONObject(ok.success.toString()).getInteger("n", -1));
        assertNull(ok.failure);
        // A non-zero msgCode reaches the failure callback as that same code.
        assertEquals(Integer.valueOf(5), reply("{\"msgCode\":5}").failure);
        // A missing msgCode and a body that is not JSON both fail with -2.
        assertEquals(Integer.valueOf(-2), reply("{\"msgDesc\":1}").failure);
        assertEquals(Integer.valueOf(-2), reply("<html>").failure);
    }

    @Test
    public void errorCodesAreTranslatedByIdentifier() {
        assertEquals(ct.getString(R.string.error_api_login_3), HttpRequestHelper.translateErrorCode(ct, HttpRequestHelper.ID_LOGIN, 3));
        // Unknown and negative codes return an empty string.
        assertEquals("", HttpRequestHelper.translateErrorCode(ct, HttpRequestHelper.ID_LOGIN, 99));
        assertEquals("", HttpRequestHelper.translateErrorCode(ct, HttpRequestHelper.ID_LOGIN, -1));
        // After these calls, the latest toast is the common error text.
        assertEquals(ct.getString(R.string.error_api_common_1), AppTestSupport.latestToast());
    }
}
