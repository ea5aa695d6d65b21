/*
 * Forwards each received broadcast's integer msg extra, or -1 when absent, to the listener given
 * through setListener; broadcasts arriving while no listener is set are dropped.
 */
package com.norlavex.admin.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavex.admin.system.library.interfaces.MessageInterface;

public class MessageReceiver extends BroadcastReceiver {
    private MessageInterface listener;

    public void setListener(MessageInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context ct, Intent data) {
        if (listener != null) listener.onReceiveMessage(data.getIntExtra("msg", -1));
    }
}
