/*
 * Backs the message channel list: update sorts the given channels and refreshes the list, and
 * getView fills a recycled row with the sender's name, avatar, last-message preview, sent time and
 * unread marker. Avatars are fetched through ImageLoader once per image key, and the loaded
 * bitmaps are kept in an in-memory map. Each completed load triggers a redraw, so rows pick the
 * bitmap up from that map. getChannel maps a clicked position back to its entity, since getItem
 * returns only the position.
 */
package com.norlavex.admin.module.message.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelEntity;
import com.norlavex.admin.module.message.room.RoomMsgParser;
import com.norlavex.admin.service.network.HttpRequestHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChannelListAdapter extends BaseAdapter {

    private LayoutInflater create_inflate;
    private List<ChannelEntity> channels = new ArrayList<>();

    /**
     * Bitmaps already loaded, keyed by the sender's image key; getView reads this map before it
     * starts any network request.
     */
    private Map<String, Bitmap> imagePool = new HashMap<>();
    /**
     * Keys whose load has been started. A key is added before the request, so each image is
     * requested at most once. A load that never completes leaves its key here, and the row keeps
     * its placeholder.
     */
    private Map<String, Boolean> bufferPool = new HashMap<>();

    private Context ct;

    /**
     * Row view references stored in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        private TextView sender;
        private TextView lastMsg;
        private TextView lastMsgTime;
        private ImageView photo;
        private ImageView unread;
    }

    public ChannelListAdapter(Context context) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    /**
     * Sorts the passed list in place and keeps that same list object, so the caller's list also
     * ends up in the displayed order.
     */
    public void update(List<ChannelEntity> chs) {
        channels = chs;
        Collections.sort(channels, new Comparator<ChannelEntity>() {
            @Override
            public int compare(ChannelEntity c1, ChannelEntity c2) {
                int i=0;
                // Channels without a last message (id -1) go after those with one; two such
                // channels compare equal.
                if(c1.lastMsg.id != -1 || c2.lastMsg.id != -1) {
                    if(c1.lastMsg.id==-1) {
                        i = 1;
                    } else if(c2.lastMsg.id==-1) {
                        i = -1;
                    } else {
                        // Lower status comes first: status 0 against status 1 gives 0 - 1 = -1, so
                        // the status 0 channel is placed above.
                        if(c1.lastMsg.status != c2.lastMsg.status) {
                            i = c1.lastMsg.status - c2.lastMsg.status;
                        } else {
                            // With equal status, the newer time comes first because d2 is compared
                            // to d1. A time string that fails to parse leaves i at 0, so the pair
                            // counts as equal.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                            try {
                                Date d1 = df.parse(c1.lastMsg.time);
                                Date d2 = df.parse(c2.lastMsg.time);
                                i = d2.compareTo(d1);
                            } catch (Exception e) {}
                        }
                    }
                }
                return i;
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ViewHolder holder;
        // A null view means there is no row to recycle, so the row is inflated and its holder
        // stored in the tag; otherwise the holder is read back from the tag.
        if(view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.li_message_channel, null);
            holder.sender = (TextView) view.findViewById(R.id.message_channel_listitem_sender);
            holder.lastMsg = (TextView) view.findViewById(R.id.message_channel_listitem_lastmsg);
            holder.lastMsgTime = (TextView) view.findViewById(R.id.message_channel_listitem_lastmsg_time);
            holder.photo = (ImageView) view.findViewById(R.id.message_channel_listitem_photo);
            holder.unread = (ImageView) view.findViewById(R.id.message_channel_listitem_unread);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        final ChannelEntity channel = channels.get(i);

        //Sender Image
        final String imageKey = channel.sender.image;
        // There are three cases. A cached bitmap is shown at once, and a non-empty key not yet
        // requested starts a load. An empty key, or one whose load is still pending, shows the
        // default group or user image, chosen by sender type "cr".
        if(imageKey.length()>0 && imagePool.containsKey(imageKey)) {
            holder.photo.setImageBitmap(imagePool.get(imageKey));
        } else if(imageKey.length()>0 && !bufferPool.containsKey(imageKey)) {
            bufferPool.put(imageKey, true);
            String url = HttpRequestHelper.genImageThumbURL(ct, imageKey);
            // ImageLoader shows the image in this row's view. On completion the bitmap is stored
            // and the whole list is redrawn, so rows recycled in the meantime read it from
            // imagePool instead.
            ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                    imagePool.put(imageKey, loadedImage);
                    notifyDataSetChanged();
                }
            });
        } else {
            if(channel.sender.type.equals("cr"))
                holder.photo.setImageResource(R.mipmap.default_group);
            else
                holder.photo.setImageResource(R.mipmap.default_user);
        }

        //Last Message
        String prefix = "";
        // For "cr" senders the preview starts with the last message's sender topic followed by a
        // colon.
        if(channel.sender.type.equals("cr")) {
            prefix = channel.lastMsg.sender.topic + ct.getString(R.string.common_colon);
        }

        // Product messages are checked first, then image messages, and each gets a fixed label.
        // Any other content goes through emoji parsing sized to the text view's line height.
        if(RoomMsgParser.parseSelfTypeMsg(channel.lastMsg.content).length()>0) {
            holder.lastMsg.setText(prefix + ct.getString(R.string.message_item_product));
        } else if(RoomMsgParser.parseImageMsg(channel.lastMsg.content).length()>0) {
            holder.lastMsg.setText(prefix + ct.getString(R.string.message_item_image));
        } else {
            SpannableString ss = RoomMsgParser.parseEmojiinMsg(ct, prefix + channel.lastMsg.content, holder.lastMsg.getLineHeight());
            holder.lastMsg.setText(ss);
        }

        holder.sender.setText(channel.sender.topic);
        holder.lastMsgTime.setText(RoomMsgParser.parseSentDate(ct, channel.lastMsg.time));
        holder.unread.setVisibility(channel.sender.unread ? View.VISIBLE : View.GONE);
        return view;
    }

    public ChannelEntity getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the channel; use getChannel to get the entity.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
