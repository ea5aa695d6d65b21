package com.norlavex.admin.service.notification;

import android.content.Context;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * XG push receiver: a pushed message's content is its notify id and its custom content the JSON
 * object for it; both go to TTNotification.
 */
public class TTPushReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        TTNotification.notify(context, message.getContent(), new JSimpleJSONObject(message.getCustomContent()));
    }
}
