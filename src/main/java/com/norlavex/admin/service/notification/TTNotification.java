/*
 * Turns push payloads into system notifications, choosing the handler by the payload type string.
 * General, request and order payloads are shown directly. A new-message payload is first saved
 * into the receiving user's private database and skipped if its id is already stored; when newer
 * than the channel's last notified message it may be shown and is broadcast under
 * KeepAliveService.INCOME_MESSAGE, with the message id in the msg extra that MessageReceiver
 * reads. Every builder posts with notification id 0 and a PendingIntent with request code 0, so
 * each new notification replaces the one showing.
 */
package com.norlavex.admin.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.message.MessageEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.order.details.OrderDetailsActivity;
import com.norlavex.admin.service.data.sp.TTAdminSP;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.sync.KeepAliveService;

import java.util.List;

public class TTNotification {
    public static final String TAG = "TT-Notification";

    /**
     * Generate notifications based on type
     *
     * @param ct       Context
     * @param notifyID Notification type
     * @param obj      JSON object for the notification
     */
    public static void notify(Context ct, String notifyID, JSimpleJSONObject obj) {
        // Every payload is logged at error level with its type before dispatch, including types
        // that match no case.
        Log.e(TAG, notifyID + "-" + obj.toJSONString());
        switch (notifyID) {
            case "tt_general_agent":// General notifications
                notifyGeneralAgent(ct, obj.getString("title", ""), obj.getString("desc", ""));
                break;
            case "tt_request":// Request
                // Custom tt_request object
                int requestID = obj.getInteger("request", -1);
                // Destination names are joined with a space after each, e.g. ["Paris", "Rome"]
                // gives "Paris Rome "; an empty array gives an empty string.
                List<String> destinations = obj.getJSONArray("destinations").toStringArray();
                String dest = "";
                for (int i = 0; i < destinations.size(); i++)
                    dest += destinations.get(i) + " ";
                notifyNewRequest(ct, requestID, dest);
                break;
            case "tt_msg":// New message received
                // Check user
                int userid = obj.getInteger("user", -1);
                // A missing or negative user id drops the payload, since the id selects which
                // private database the message goes into.
                if (userid >= 0) {
                    // Custom tt_msg object
                    MessageEntity record = new MessageEntity();
                    record.id = obj.getInteger("msg_id", -1);
                    record.channel = obj.getInteger("channel", -1);
                    record.content = obj.getString("content", "");
                    record.time = obj.getString("sent_dt", "");
                    JSimpleJSONObject userObj = obj.getJSONObject("sender");
                    record.sender = new ChannelInfoEntity();
                    record.sender.id = userObj.getInteger("id", -1);
                    record.sender.topic = userObj.getString("nickname", "");
                    JSimpleJSONObject imageObj = userObj.getJSONObject("profile_img");
                    String cat = imageObj.getString("cat", "");
                    String key = imageObj.getString("image_key", "");
                    // Unlike the stored account avatar, the sender image is set only when both cat
                    // and key are non-empty; otherwise image keeps the entity's initial value.
                    if (cat.length() > 0 && key.length() > 0) record.sender.image = cat + "/" + key;
                    // Check for old message
                    PrivateDbHandler db = new PrivateDbHandler(userid);
                    // -1 means the id is not stored yet; a repeated push for a stored message does
                    // nothing further, neither storing, notifying nor broadcasting.
                    if (db.checkMessageRecord(ct, record.id) == -1) {
                        // Case 1: Insert new message 2. check notification
                        record.status = MessageEntity.STATUS_UNREAD;
                        db.insertMessageRecord(ct, record);
                        // Check notification condition
                        int lastMsgID = db.checkMsgInNotification(ct, record.channel);
                        // Only an id above the value returned for the channel goes on, or any id
                        // when it returns -1; an older or equal id is stored but neither shown nor
                        // broadcast.
                        if (lastMsgID == -1 || lastMsgID < record.id) {
                            TTAdminSP sp = new TTAdminSP(ct);
                            // A notification is shown when the channel is not muted and either the
                            // app is in the background or the channel saved as active differs from
                            // this one. Example: app in front, active channel 7, message for
                            // channel 7 gives no notification but the broadcast below still fires;
                            // with no active channel saved, the default -1 differs from 7, so it
                            // notifies.
                            if ((KeepAliveService.isAppIsInBackground(ct) ||
                                    sp.getInt(TTAdminSP.TT_CHANNEL_ACTIVE, -1) != record.channel) && !db.checkChannelMute(ct, record.channel)) {
                                ChannelInfoEntity channel = new ChannelInfoEntity();
                                channel.id = record.channel;
                                // The tap target's channel carries the sender's nickname as its
                                // topic, which also becomes the notification title.
                                channel.topic = record.sender.topic;
                                notifyNewMessage(ct, channel, record.content);
                            }
                            // Broadcast message to listening activities
                            Intent intent = new Intent();
                            // The broadcast is sent whether or not a notification was shown, so
                            // listeners learn of every new message the check above lets through.
                            intent.setAction(KeepAliveService.INCOME_MESSAGE);
                            intent.putExtra("msg", record.id);
                            ct.sendBroadcast(intent);
                        }
                    }
                }
                break;
            case "tt_order":// Order update
                String orderCode = obj.getString("order_code", "");
                String updateMsg = obj.getString("update_msg", "");
                notifyOrderUpdate(ct, orderCode, updateMsg);
                break;
            default:
                break;
        }
    }

    /**
     * Show a general agent notification
     *
     * @param ct    Context
     * @param title Title
     * @param msg   Message
     */
    public static void notifyGeneralAgent(Context ct, String title, String msg) {
        Intent intent = new Intent(ct, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes this share one PendingIntent with other
        // builders targeting MainActivity, such as notifyNewRequest, replacing its extras;
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pi = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ct);
        b.setContentTitle(ct.getString(R.string.msg_notify_general, title));
        b.setContentText(msg);
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL asks for the default sound, vibration and lights along with the visual
        // notification.
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon));
        b.setSmallIcon(R.mipmap.icon_notification);
        // Pass notification
        NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every builder here uses id 0, so this replaces any notification this class is showing.
        nm.notify(0, b.build());
    }

    /**
     * Show a request notification
     *
     * @param ct          Context
     * @param requestID   Request ID
     * @param destination Destination string
     */
    public static void notifyNewRequest(Context ct, int requestID, String destination) {
        Intent intent = new Intent(ct, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_PAGE_INDEX, 0);// Jump to page "request"
        PendingIntent pi = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ct);
        // The request id is formatted into the title resource and the joined destinations into the
        // text.
        b.setContentTitle(ct.getString(R.string.msg_notify_request, requestID));
        b.setContentText(ct.getString(R.string.msg_notify_request_desc, destination));
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setWhen(System.currentTimeMillis());
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon));
        b.setSmallIcon(R.mipmap.icon_notification);
        // Pass notification
        NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, b.build());
    }

    /**
     * Show a single new message notification
     *
     * @param ct      Context
     * @param channel ChannelInfoEntity obj
     * @param msg     Message string
     */
    public static void notifyNewMessage(Context ct, ChannelInfoEntity channel, String msg) {
        Intent intent = new Intent(ct, RoomActivity.class);
        // The channel entity travels as an intent extra, so RoomActivity receives the channel id
        // and the sender's nickname as topic.
        intent.putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel);
        PendingIntent pi = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ct);
        b.setContentTitle(ct.getString(R.string.msg_notify_msg, channel.topic));
        b.setContentText(msg);
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setWhen(System.currentTimeMillis());
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon));
        b.setSmallIcon(R.mipmap.icon_notification);
        // Pass notification
        NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, b.build());
    }

    /**
     * Show a new message updating notification
     *
     * @param ct     Context
     * @param number message number
     */
    public static void notifyMessages(Context ct, int number) {
        Intent intent = new Intent(ct, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_PAGE_INDEX, 1);// Jump to page "messages"
        PendingIntent pi = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ct);
        b.setContentTitle(ct.getString(R.string.msg_notify_msgs));
        b.setContentText(ct.getString(R.string.msg_notify_msgs_desc, number));
        // The same count is shown as the notification number and formatted into the text resource.
        b.setNumber(number);
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setWhen(System.currentTimeMillis());
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon));
        b.setSmallIcon(R.mipmap.icon_notification);
        // Pass notification
        NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, b.build());
    }

    /**
     * Show a order updating notification
     *
     * @param ct         Context
     * @param orderCode  order code
     * @param updateMsg  update message body
     */
    public static void notifyOrderUpdate(Context ct, String orderCode, String updateMsg) {
        Intent intent = new Intent(ct, OrderDetailsActivity.class);
        // Tapping opens OrderDetailsActivity with the payload's order code, which is empty when
        // the payload lacks order_code.
        intent.putExtra(OrderDetailsActivity.EXTRA_ORDER_CODE, orderCode);// Open the order details
        PendingIntent pi = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ct);
        b.setContentTitle(ct.getString(R.string.msg_notify_order));
        b.setContentText(updateMsg);
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setWhen(System.currentTimeMillis());
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon));
        b.setSmallIcon(R.mipmap.icon_notification);
        // Pass notification
        NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, b.build());
    }
}
