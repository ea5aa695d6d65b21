/*
 * Feeds the intro list: row 0 shows the tour's description text and each later row shows one
 * full-size tour image. update copies the text and a filtered image list from a TourDetailsEntity,
 * and binding maps row positions back to that list. Tapping an image opens BrowseImageActivity
 * with the URLs of all listed images, starting at the tapped one.
 */
package com.norlavex.admin.module.product.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourDetailsEntity;
import com.norlavex.admin.entity.tour.TourImageEntity;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.system.activity.BrowseImageActivity;

import java.util.ArrayList;
import java.util.List;

public class TourIntroRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public enum ITEM_TYPE {
        ITEM_TYPE_IMAGE, ITEM_TYPE_TEXT
    }

    private Context ct;

    private String longDesc = "";
    /**
     * Holds only non-thumb images that have a key, in the tour's order; update replaces the whole
     * list.
     */
    private List<TourImageEntity> images = new ArrayList<>();

    private DisplayImageOptions imageLoaderOptions;

    public static class IntroTextViewHolder extends RecyclerView.ViewHolder {
        public TextView desc;

        public IntroTextViewHolder(View itemView) {
            super(itemView);
            desc = (TextView) itemView.findViewById(R.id.tour_intro_listitem_text_desc);
        }
    }

    public static class IntroImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView order;

        public IntroImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.tour_intro_listitem_image_iv);
            order = (TextView) itemView.findViewById(R.id.tour_intro_listitem_image_order);
        }
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four and drops alpha; loaded images are cached
     * both in memory and on disk.
     */
    public TourIntroRecyclerViewAdapter(Context context) {
        this.ct = context;

        /* Initialize image loader options */
        this.imageLoaderOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
                .cacheInMemory(true).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal from getItemViewType: the image ordinal gets the image layout,
        // anything else gets the text layout.
        return (viewType == ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal())?
                new IntroImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.li_tour_intro_image, parent, false)) :
                new IntroTextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.li_tour_intro_text, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof IntroTextViewHolder) {
            IntroTextViewHolder h = (IntroTextViewHolder) holder;
            h.desc.setText(longDesc);
        } else if (holder instanceof IntroImageViewHolder) {
            // Positions are offset by one for the text row, so position 1 reads images[0]. The
            // default picture is set first so a recycled row does not show the previous row's
            // image while the new one loads. The counter shows the image number over the image
            // count, e.g. position 3 with 5 images reads "3 / 5", because getItemCount is images
            // plus one.
            IntroImageViewHolder h = (IntroImageViewHolder) holder;

            /* Get corresponding image object */
            TourImageEntity image = images.get(position - 1);

            /* Set default image */
            h.image.setImageResource(R.mipmap.app_image_default);

            /* Set order hint for current image */
            h.order.setText(ct.getString(R.string.app_name) + "   " + position + " / " + (getItemCount() - 1));

            // The URL path joins the image's category and key with a slash.
            if (image.key.length() > 0 && !image.thumb) {
                String url = HttpRequestHelper.genImageURL(ct, image.cat + "/" + image.key);
                ImageLoader.getInstance().displayImage(url, new ImageViewAware(h.image, false), this.imageLoaderOptions);
            }

            h.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // URLs are built for every listed image in list order, so index position - 1
                    // in the browser lands on the tapped image.
                    ArrayList<String> urls = new ArrayList<>();

                    for (int i = 0; i < images.size(); i++) {
                        String url = HttpRequestHelper.genImageURL(ct, images.get(i).cat + "/" + images.get(i).key);
                        urls.add(url);
                    }

                    /* Open image browser at the current image */
                    Intent intent = new Intent(ct, BrowseImageActivity.class);
                    intent.putExtra(BrowseImageActivity.EXTRA_URLS, urls);
                    intent.putExtra(BrowseImageActivity.EXTRA_POSITION, position - 1);
                    ct.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is text; every later position is an image.
        return (position == 0? ITEM_TYPE.ITEM_TYPE_TEXT.ordinal() : ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal());
    }

    @Override
    public int getItemCount() {
        /* Image amount plus one, which is long description */
        return images.size() + 1;
    }

    public void update(TourDetailsEntity tourDetailsObject) {
        // Falls back to the short description when the long one is empty.
        this.longDesc = (tourDetailsObject.descLong.length() > 0?
                tourDetailsObject.descLong : tourDetailsObject.descShort);

        // A new list is built instead of reusing the entity's, so the entity's images stay
        // unchanged; thumbs and keyless images are skipped, the same filter the activity uses for
        // its header image.
        this.images = new ArrayList<>();
        for (int i = 0; i < tourDetailsObject.images.size(); i++) {
            TourImageEntity image = tourDetailsObject.images.get(i);
            if (image.thumb || image.key.length() == 0) continue;
            this.images.add(image);
        }

        // Redraws every row, including the text row.
        notifyDataSetChanged();
    }

    /**
     * Returns the position itself, not the data item.
     */
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
