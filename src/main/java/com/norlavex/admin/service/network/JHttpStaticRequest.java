/*
 * Issues a GET through the base request and hands the raw response text to the listener unparsed,
 * tagged with the request identifier; unlike JHttpPostRequest it checks no response code and does
 * not override processErrorResponse.
 */
package com.norlavex.admin.service.network;

import android.content.Context;

import com.lannorix.alib.network.JHttpBaseRequest;
import com.lannorix.alib.network.JHttpRequestInterface;

import java.util.Map;

public class JHttpStaticRequest extends JHttpBaseRequest {
    private static final String TAG = JHttpStaticRequest.class.getSimpleName();

    private String identifier;
    private Context ct;
    private JHttpRequestInterface listener;

    public JHttpStaticRequest(Context ct, JHttpRequestInterface listener, String identifier, String url, Map<String, String> params, String pdString) {
        super(ct, identifier, url, METHOD_GET, params, pdString);
        this.ct = ct;
        this.listener = listener;
        this.identifier = identifier;
    }

    @Override
    public void processResponse(String response) {
        listener.onJHttpRequestSuccess(identifier, response);
    }
}
