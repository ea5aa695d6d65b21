/*
 * Shows a list of channel contacts sorted by the first pinyin head character of each topic. The
 * first row of each letter group gets a letter header, and every row gets a thumbnail. update
 * replaces and sorts the list, then getView binds rows through a ViewHolder kept in each row's
 * tag. Thumbnails go through two maps shared by all rows: imagePool caches loaded bitmaps by image
 * key, and bufferPool marks keys already requested. A finished load stores its bitmap and calls
 * notifyDataSetChanged, so rows rebind from the cache.
 */
package com.norlavex.admin.module.message.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorix.alib.utils.PinYin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter
{
    /**
     * Starts empty, so getCount returns 0 before the first update. After update it holds the
     * caller's list object itself, not a copy.
     */
    private List<ChannelInfoEntity> contacts = new ArrayList<>();
    private LayoutInflater create_inflate;
    private Context ct;

    /**
     * Entries are never removed from imagePool, so each bitmap stays cached for the life of the
     * adapter. Keys also stay marked in bufferPool after a successful load, which does no harm
     * because imagePool is checked first.
     */
    private Map<String,Bitmap> imagePool = new HashMap<>();
    private Map<String,Boolean> bufferPool = new HashMap<>();

    public ContactListAdapter(Context context)
    {
        super();
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    public void update(List<ChannelInfoEntity> cs)
    {
        // Sorting happens in place on the given list, so the caller's list is reordered too. Each
        // topic must give at least one head character, since substring(0, 1) is taken from it.
        contacts = cs;
        Collections.sort(contacts, new Comparator<ChannelInfoEntity>() {
            @Override
            public int compare(ChannelInfoEntity c1, ChannelInfoEntity c2) {
                String t1 = PinYin.getPinYinHeadChar(c1.topic).substring(0, 1).toLowerCase();
                String t2 = PinYin.getPinYinHeadChar(c2.topic).substring(0, 1).toLowerCase();
                // Only the first letter is compared. Collections.sort is stable, so topics with
                // the same initial keep their incoming order.
                return t1.compareTo(t2);
            }
        });
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A null convertView means no row can be recycled, so one is inflated and its child views
        // are cached in the tag; later binds then skip findViewById.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.li_message_contact, null);

            holder.letter = (TextView) convertView.findViewById(R.id.message_contact_listitem_letter);
            holder.info = (TextView) convertView.findViewById(R.id.message_contact_listitem_info);
            holder.photo = (ImageView) convertView.findViewById(R.id.message_contact_listitem_photo);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelInfoEntity user = contacts.get(position);

        // The sort puts equal initials next to each other, so the header is hidden whenever the
        // previous row shares this row's initial. Example: Anna, Alex, Bo shows A over row 0,
        // nothing over row 1 and B over row 2.
        if (position!=0 && PinYin.getPinYinHeadChar(contacts.get(position).topic).substring(0, 1).equalsIgnoreCase(
                PinYin.getPinYinHeadChar(contacts.get(position - 1).topic.substring(0, 1)))) {
            holder.letter.setVisibility(View.GONE);
        }
        else {
            holder.letter.setText(PinYin.getPinYinHeadChar(contacts.get(position).topic).substring(0, 1).toUpperCase());
            holder.letter.setVisibility(View.VISIBLE);
        }

        // An image key is loaded once: imagePool holds finished bitmaps, bufferPool marks keys
        // being requested so recycled rows don't start a second download.
        final String imageKey = user.image;

        // An empty key, or a key still loading, falls through to the default picture in the final
        // branch.
        if ((imageKey.length() > 0) && imagePool.containsKey(imageKey))
        {
            holder.photo.setImageBitmap(imagePool.get(imageKey));
        }
        else if ((imageKey.length() > 0) && !bufferPool.containsKey(imageKey))
        {
            // The key is marked before the request starts, so another bind of the same key while
            // it loads shows the default picture instead of requesting again.
            bufferPool.put(imageKey, true);
            String url = HttpRequestHelper.genImageThumbURL(ct, imageKey);

            ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ContactListAdapter.this.imagePool.put(imageKey, loadedImage);
                    // Rebinding every visible row lets each row with this key, including recycled
                    // ones, take the bitmap from imagePool.
                    ContactListAdapter.this.notifyDataSetChanged();
                }

                // A failed or cancelled load clears the mark, so the next bind requests it again.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ContactListAdapter.this.bufferPool.remove(imageKey);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    ContactListAdapter.this.bufferPool.remove(imageKey);
                }
            });
        }
        else
        {
            holder.photo.setImageResource(R.mipmap.default_user);
        }

        holder.info.setText(user.topic);

        return convertView;
    }

    public ChannelInfoEntity getContact(int position) {
        return contacts.get(position);
    }

    public int getCount() {
        return contacts.size();
    }

    public ChannelInfoEntity getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so it changes whenever update reorders the list.
        return position;
    }

    static class ViewHolder {
        private TextView letter;
        private TextView info;
        private ImageView photo;
    }
}
