/*
 * Stores and reads one user's private data in a local SQLite database whose file name is built
 * from the user id. The data covers cached HTTP payloads by type, message users, message records,
 * channel rows in two tables (tb_message_pr and tb_message_cr), contacts, notification markers and
 * per-channel mute flags. Methods get the helper from PrivateSQLiteOpenHelper.getInstance with the
 * Context and the per-user file name, then run raw queries or replace-on-conflict inserts. They
 * catch any exception, print its stack trace and return a default such as false, -1, an empty
 * string pair, a blank entity or an empty collection. No method deletes message rows: deletion
 * rewrites a row with status 2, which the listing queries filter out, and several reads write rows
 * back as read. Unread state comes from rows with status 0 and from notification rows whose last
 * message id is ahead of the newest stored message.
 */
package com.norlavex.admin.service.data.sql.pri;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.norlavex.admin.entity.message.ChannelEntity;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.message.MessageEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no open database handle, only the owner id and the file name, so each call goes back
 * through the helper, and instances for different users read and write different files.
 */
public class PrivateDbHandler {
    public static int DATA_TYPE_ORDER = 1001;
    public static int DATA_TYPE_REQUEST = 1002;
    private String dbName;
    /**
     * Owner id; loadChannelMsgPair uses it to skip messages this user sent. The -1 initializer is
     * always replaced, since the single constructor assigns it.
     */
    private int userid = -1;

    public PrivateDbHandler(int userid){
        this.userid = userid;
        // One database file per owner, e.g. userid 42 gives "TTAdminDB-42.db3", so working with
        // another user needs another handler.
        this.dbName = "TTAdminDB-" + userid + ".db3";
    }

    /**
     * Caches a details string under an integer type together with its date string. With
     * CONFLICT_REPLACE, a row that clashes on a unique or primary key of tb_http_data is deleted
     * and the new one inserted instead of raising an error. Returns false only when an exception
     * reaches the catch.
     */
    public boolean insertPrivateHTTPData(Context ct, int type, String details, String date){
        boolean result = false;
        PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
        try{
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("details", details);
            values.put("update_dt", date);
            database.insertWithOnConflict("tb_http_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns (details, update_dt) from the first row of the given type, ignoring any further
     * matches. A missing row and any exception both give ("", ""), so callers see empty strings in
     * either case.
     */
    public Pair<String, String> loadPrivateHTTPData(Context ct, int type){
        Pair<String, String> result;
        PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
        String details = "";
        String update_dt = "";
        try{
            String sql = "SELECT * FROM tb_http_data WHERE type=" + type;
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            // On a fresh cursor, moveToNext moves to the first row and returns false when the
            // result is empty, which leaves the empty-string defaults in place.
            if(cursor.moveToNext()){
                details = cursor.getString(cursor.getColumnIndex("details"));
                update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
            }
            cursor.close();
            result = new Pair<>(details, update_dt);
        }catch(Exception e){
            e.printStackTrace();
            result = new Pair<>("", "");
        }
        return result;
    }

    /**
     * Stores a channel-info entity as a message user: its topic goes into the nickname column, and
     * loadMessageUser reads that column back into topic. insertMessageRecord and
     * deleteMessageRecord call this for each sender, so user rows are rewritten on every message
     * write.
     */
    public boolean insertMessageUser(Context ct, ChannelInfoEntity user){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", user.id);
            values.put("nickname", user.topic);
            values.put("image", user.image);
            database.insertWithOnConflict("tb_message_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a fresh entity whose fields keep their defaults when no row has that id. The
     * parameter shadows the owner userid field, so the query uses the argument and not the owner.
     */
    public ChannelInfoEntity loadMessageUser(Context ct, int userid){
        ChannelInfoEntity user = new ChannelInfoEntity();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_user WHERE id=" + userid;
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                user.id = cursor.getInt(cursor.getColumnIndex("id"));
                user.topic = cursor.getString(cursor.getColumnIndex("nickname"));
                user.image = cursor.getString(cursor.getColumnIndex("image"));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Writes the whole message row, storing the sender as record.sender.id, then saves the sender
     * itself. A null sender throws on the sender line before the insert, so the catch returns
     * false and nothing is written. This is used both for new messages and to rewrite existing
     * ones, such as marking them read.
     */
    public boolean insertMessageRecord(Context ct, MessageEntity record){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", record.id);
            values.put("channel", record.channel);
            values.put("sender", record.sender.id);
            values.put("content", record.content);
            values.put("status",record.status);
            values.put("time", record.time);
            database.insertWithOnConflict("tb_message_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The return value of insertMessageUser is ignored, so a failed user write still
            // reports true.
            insertMessageUser(ct, record.sender);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Soft delete: rewrites the row with status 2 instead of removing it. loadMessageRecords and
     * getLastMessage filter status 2 out, and checkMessageRecord then returns 2. getLastMessageID,
     * loadChannelIDs and loadChannelMsgPair still count the row.
     */
    public boolean deleteMessageRecord(Context ct, MessageEntity record){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", record.id);
            values.put("channel", record.channel);
            values.put("sender", record.sender.id);
            values.put("content", record.content);
            values.put("status", 2);
            values.put("time", record.time);
            database.insertWithOnConflict("tb_message_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            insertMessageUser(ct, record.sender);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes records one by one. Each insertMessageRecord catches its own errors, so this returns
     * true even if some records fail, and false only when the loop itself throws, as with a null
     * list.
     */
    public boolean insertMessageRecords(Context ct, List<MessageEntity> records){
        boolean result = false;
        try{
            for(MessageEntity record: records){
                insertMessageRecord(ct, record);
            }
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored status of the message with this id, or -1 when it is absent or the query
     * fails. ORDER BY and LIMIT keep a single row if several share the id.
     */
    public int checkMessageRecord(Context ct, int msgID){
        int result = -1;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE id=" + msgID + " ORDER BY id DESC LIMIT 1";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result = cursor.getInt(cursor.getColumnIndex("status"));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reading a message by id marks it read as a side effect, unless it is deleted. If the id is missing, a blank entity
     * is returned and nothing is written.
     */
    public MessageEntity loadMessageRecordByID(Context ct, int msgid){
        // Filled only when the id is found; otherwise its fields keep their defaults.
        MessageEntity result = new MessageEntity();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE id=" + msgid;
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result.id = cursor.getInt(cursor.getColumnIndex("id"));
                result.channel = cursor.getInt(cursor.getColumnIndex("channel"));
                result.content = cursor.getString(cursor.getColumnIndex("content"));
                result.status = cursor.getInt(cursor.getColumnIndex("status"));
                result.time = cursor.getString(cursor.getColumnIndex("time"));
                // The sender is loaded before the status check, so the write-back below carries
                // the sender profile, which insertMessageRecord stores again.
                result.sender = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("sender")));
                // A soft-deleted row stays deleted; any other row is stored as read.
                if (result.status != MessageEntity.STATUS_DELETED) {
                    result.status = MessageEntity.STATUS_READ;
                    insertMessageRecord(ct, result); //update
                }
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Pages backwards from the newest message: the query takes count rows in descending id order,
     * skipping offset rows and excluding status 2. Example: with ids 1 to 10, count 3 and offset 0
     * select 10, 9, 8, and offset 3 selects 7, 6, 5. Each loaded row is rewritten as read, and the
     * page is returned in ascending id order.
     */
    public List<MessageEntity> loadMessageRecords(Context ct, int channel, int offset, int count){
        List<MessageEntity> result = new ArrayList<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status!=2 ORDER BY id DESC LIMIT " + count + " OFFSET " + offset;
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                MessageEntity record = new MessageEntity();
                record.id = cursor.getInt(cursor.getColumnIndex("id"));
                record.channel = cursor.getInt(cursor.getColumnIndex("channel"));
                record.content = cursor.getString(cursor.getColumnIndex("content"));
                record.status = cursor.getInt(cursor.getColumnIndex("status"));
                record.time = cursor.getString(cursor.getColumnIndex("time"));
                record.sender = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("sender")));
                result.add(record);
                // Set after the add, on the same object, so the returned entities also carry
                // STATUS_READ rather than the status they had in the table.
                record.status = MessageEntity.STATUS_READ;
                // Writes the read status back at once, one insert per row, while the cursor is
                // still open.
                insertMessageRecord(ct, record);
            }
            // Reverses the descending page into ascending id order, e.g. 10, 9, 8 becomes 8, 9,
            // 10, so the oldest message of the page comes first.
            Collections.sort(result, new Comparator<MessageEntity>() {
                @Override
                public int compare(MessageEntity c1, MessageEntity c2) {
                    return c1.id - c2.id;
                }
            });
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Newest non-deleted message of the channel by id, or a blank entity when there is none.
     * Unlike the other message readers, it does not mark anything read.
     */
    public MessageEntity getLastMessage(Context ct, int channel){
        MessageEntity result = new MessageEntity();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status!= 2 ORDER BY id DESC LIMIT 1";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result.id = cursor.getInt(cursor.getColumnIndex("id"));
                result.channel = cursor.getInt(cursor.getColumnIndex("channel"));
                result.content = cursor.getString(cursor.getColumnIndex("content"));
                result.status = cursor.getInt(cursor.getColumnIndex("status"));
                result.time = cursor.getString(cursor.getColumnIndex("time"));
                result.sender = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("sender")));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Highest id stored for the channel, counting status 2 rows too. Returns -1 when the channel
     * has no rows or the query fails. checkChannelUnread compares notification ids against this
     * value.
     */
    public int getLastMessageID(Context ct, int channel){
        int result = -1;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " ORDER BY id DESC LIMIT 1";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result = cursor.getInt(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Builds the list from tb_message_pr rows first and tb_message_cr rows after, attaches each
     * channel's last non-deleted message, then flags unread channels. Because checkChannelUnread
     * can delete notification rows, listing channels can change tb_message_notification.
     */
    public List<ChannelEntity> loadChannels(Context ct){
        List<ChannelEntity> result = new ArrayList<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_pr";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                ChannelEntity channel = new ChannelEntity();
                // For tb_message_pr rows the profile is looked up by the receiver column, so
                // nickname and image come from that user, while the id is replaced by the channel
                // id on the next line.
                ChannelInfoEntity sender = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("receiver")));
                // From here on sender.id holds the channel id, which getLastMessage and
                // checkChannelUnread rely on.
                sender.id = cursor.getInt(cursor.getColumnIndex("channel"));
                sender.type="pr";
                channel.sender = sender;
                channel.lastMsg = getLastMessage(ct, sender.id);
                result.add(channel);
            }
            cursor.close();
            String sql2 = "SELECT * FROM tb_message_cr";
            cursor = database.rawQuery(sql2, null);
            while(cursor.moveToNext()){
                ChannelEntity channel = new ChannelEntity();
                // tb_message_cr rows carry their own topic and code, so no user lookup is needed.
                ChannelInfoEntity sender = new ChannelInfoEntity();
                sender.id = cursor.getInt(cursor.getColumnIndex("channel"));
                sender.topic = cursor.getString(cursor.getColumnIndex("topic"));
                sender.type="cr";
                sender.code = cursor.getString(cursor.getColumnIndex("code"));
                channel.sender = sender;
                channel.lastMsg = getLastMessage(ct, sender.id);
                result.add(channel);
            }
            //get unread channel
            cursor.close();
            // Runs after both tables are read, so both kinds of channel get the same unread check.
            for(ChannelEntity channel: result){
                if(checkChannelUnread(ct, channel.sender.id)){
                    channel.sender.unread = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the channel stored for a receiver, using only the first matching row. Returns -1
     * when there is none or the query fails.
     */
    public int getPRChannel(Context ct, int receiver){
        int result = -1;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_pr WHERE receiver=" + receiver;
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result = cursor.getInt(cursor.getColumnIndex("channel"));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Records the channel for a receiver. With CONFLICT_REPLACE, a row clashing on a unique or
     * primary key is replaced instead of causing an error.
     */
    public boolean insertPRChannel(Context ct, int receiver, int channel){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("receiver", receiver);
            values.put("channel", channel);
            database.insertWithOnConflict("tb_message_pr", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores a channel id with its topic and code, which loadChannels reads back unchanged.
     */
    public boolean insertCRChannel(Context ct, int channel, String topic, String code){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("channel", channel);
            values.put("topic", topic);
            values.put("code", code);
            database.insertWithOnConflict("tb_message_cr", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores only a user id. loadContacts later resolves profiles through tb_message_user, so a
     * contact without a stored user comes back as a blank entity.
     */
    public boolean insertContact(Context ct, int userid){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", userid);
            database.insertWithOnConflict("tb_message_contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs one loadMessageUser query per contact row, in cursor order.
     */
    public List<ChannelInfoEntity> loadContacts(Context ct){
        List<ChannelInfoEntity> result = new ArrayList<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_contact";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                ChannelInfoEntity user = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("id")));
                result.add(user);
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Distinct channel ids that have any message row, deleted ones included.
     */
    public List<Integer> loadChannelIDs(Context ct){
        List<Integer> result = new ArrayList<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT DISTINCT channel FROM tb_message_record";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                result.add(cursor.getInt(cursor.getColumnIndex("channel")));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps each channel that has messages to the id of its newest message not sent by the owner.
     * Example: channel 7 holds message 10 from another user and 11 from the owner, so 7 maps to
     * 10. A channel holding only the owner's messages gets no entry.
     */
    public HashMap<Integer, Integer> loadChannelMsgPair(Context ct){
        HashMap<Integer, Integer> pairs = new HashMap<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            List<Integer> channelIDs = loadChannelIDs(ct);
            for(int i=0; i<channelIDs.size(); i++){
                String sql = "SELECT * FROM tb_message_record WHERE channel=" + String.valueOf(channelIDs.get(i)) + " AND sender!=" + userid + " ORDER BY id DESC LIMIT 1";
                SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
                Cursor cursor = database.rawQuery(sql, null);
                if(cursor.moveToNext()){
                    pairs.put(channelIDs.get(i), cursor.getInt(cursor.getColumnIndex("id")));
                }
                cursor.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return pairs;
    }

    /**
     * Records, per channel, the last message id a notification refers to; checkChannelUnread
     * compares it with the stored messages.
     */
    public boolean insertNotification(Context ct, int channel, int last_msg_id){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("channel", channel);
            values.put("last_msg_id", last_msg_id);
            database.insertWithOnConflict("tb_message_notification", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Highest last_msg_id recorded for the channel, or -1 when none is recorded or the query
     * fails.
     */
    public int checkMsgInNotification(Context ct, int channel){
        int result = -1;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_notification WHERE channel=" + channel + " ORDER BY last_msg_id DESC LIMIT 1";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A channel is unread if any of its rows has status 0. Otherwise a notification row decides:
     * if its last_msg_id is above the newest stored id, the channel is unread; if not, the
     * notification is stale and gets deleted. Example: notification 57 with newest stored 55 is
     * unread, while notification 55 with newest stored 57 is cleared. A channel with no stored
     * messages gives -1, so any notification id of 0 or more counts as unread.
     */
    public boolean checkChannelUnread(Context ct, int channel){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status=0";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor.moveToNext()){
                result = true;
            }
            cursor.close();
            if(!result){
                String sql2 = "SELECT * FROM tb_message_notification WHERE channel=" + channel;
                Cursor cursor2 = database.rawQuery(sql2, null);
                if(cursor2.moveToNext()){
                    // Only the first notification row for the channel is compared.
                    int msg_id = cursor2.getInt(cursor2.getColumnIndex("last_msg_id"));
                    int read_id = getLastMessageID(ct, channel);
                    if(msg_id > read_id){
                        result = true;
                    }else{
                        // Side effect of the check: the stale notification row is removed, so
                        // later checks for this channel find no row and return false unless a
                        // status 0 message exists.
                        clearNotification(ct, channel);
                    }
                }
                cursor2.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            // Any exception reports the channel as not unread.
            result = false;
        }
        return result;
    }

    /**
     * Maps channel to last_msg_id for every notification row. If a channel has several rows, the
     * last one the cursor returns wins.
     */
    public HashMap<Integer, Integer> getLastMsgIDs(Context ct){
        HashMap<Integer, Integer> result = new HashMap<>();
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_notification";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                int channel = cursor.getInt(cursor.getColumnIndex("channel"));
                int msg_id = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
                result.put(channel, msg_id);
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes all notification rows for the channel. checkChannelUnread calls this when the
     * recorded id is not ahead of the stored messages.
     */
    public void clearNotification(Context ct, int channel){
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            database.delete("tb_message_notification", "channel="+channel, null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores 1 or 0 for the flag and returns true unless an exception is caught.
     */
    public boolean setChannelMute(Context ct, int channel, boolean mute){
        boolean result = true;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("channel", channel);
            values.put("mute", mute?1:0);
            database.insertWithOnConflict("tb_message_channel_mute", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * True only when a row with mute=1 exists, so a missing row or mute=0 reads as unmuted. The
     * loop breaks on its first pass, so it acts as a single existence check.
     */
    public boolean checkChannelMute(Context ct, int channel){
        boolean result = false;
        try{
            PrivateSQLiteOpenHelper dbOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
            String sql = "SELECT * FROM tb_message_channel_mute WHERE channel="+channel+" AND mute=1";
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while(cursor.moveToNext()){
                result = true;
                break;
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
