/*
 * Renders rating entries as ListView rows, using a view holder cached in each row's tag. Each row
 * shows the rater's photo and name, the date, a star score, up to five comment sections and a
 * strip of thumbnails. Tapping a thumbnail opens FullImageActivity with that image's full URL.
 * update replaces the list (used for first pages) and append extends it (used for later pages),
 * and both are followed by a full refresh. Comment sections with empty text are hidden, and the
 * category sections are hidden through their parent row.
 */
package com.norlavex.admin.module.product.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourRatingEntity;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.util.ArrayList;
import java.util.List;

public class TourRatingListAdapter extends BaseAdapter{

    private List<TourRatingEntity> ratings;
    private LayoutInflater create_inflate;
    private Context ct;

    public TourRatingListAdapter(Context context){
        super();

        this.ratings = new ArrayList<TourRatingEntity>();
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // A new row is inflated once and its lookups are cached in the tag, so recycled rows skip
        // findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = this.create_inflate.inflate(R.layout.li_tour_rating, null);
            holder.raterImage = (SimpleDraweeView)convertView.findViewById(R.id.rating_item_user_photo);
            holder.raterName = (TextView)convertView.findViewById(R.id.rating_item_user_name);
            holder.rateDate = (TextView)convertView.findViewById(R.id.rating_item_date);
            holder.rbScore = (RatingBar)convertView.findViewById(R.id.rating_item_score_bar);
            holder.tvScore = (TextView)convertView.findViewById(R.id.rating_item_score_tv);
            holder.commentOverall = (TextView)convertView.findViewById(R.id.rating_item_comment_overall);
            holder.commentGuider = (TextView)convertView.findViewById(R.id.rating_item_comment_guider);
            holder.commentItinerary = (TextView)convertView.findViewById(R.id.rating_item_comment_itinerary);
            holder.commentTransport = (TextView)convertView.findViewById(R.id.rating_item_comment_transport);
            holder.commentDinner = (TextView)convertView.findViewById(R.id.rating_item_comment_dinner);
            holder.imagesContainer = (LinearLayout)convertView.findViewById(R.id.rating_item_images_container);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        TourRatingEntity rating = this.ratings.get(position);
        holder.raterName.setText(rating.getRaterName());
        holder.rateDate.setText(rating.getDate());
        // The stored photo path becomes a full URL through genImageURL before it is loaded.
        String imageURL = HttpRequestHelper.genImageURL(this.ct, rating.getRaterImage());
        holder.raterImage.setImageURI(Uri.parse(imageURL));
        holder.rbScore.setRating(rating.getScore());
        // The score is shown with one decimal next to the fixed maximum; for example, a score of 4
        // gives "4.0 / 5.0".
        holder.tvScore.setText(String.format("%.1f", rating.getScore()) + " / 5.0");
        holder.commentOverall.setText(rating.getCommentOverall());
        holder.commentGuider.setText(rating.getCommentGuider());
        holder.commentItinerary.setText(rating.getCommentItinerary());
        holder.commentDinner.setText(rating.getCommentDinner());
        holder.commentTransport.setText(rating.getCommentTransport());
        holder.imagesContainer.setVisibility(rating.getImageCount() > 0 ? View.VISIBLE : View.GONE);

        // add images into container
        if(rating.getImageCount() > 0){
            // Clearing first removes the thumbnails a recycled row kept from its previous rating,
            // so images do not pile up.
            holder.imagesContainer.removeAllViewsInLayout();
            final List<String> images = rating.getImages();
            for(int i=0; i<images.size(); i++){
                // url is final per iteration, so each click listener opens its own image.
                final String url = HttpRequestHelper.genImageURL(ct, images.get(i));
                SimpleDraweeView v = new SimpleDraweeView(this.ct);
                v.setImageURI(Uri.parse(url));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ct, FullImageActivity.class);
                        intent.putExtra("image_url", url);
                        ct.startActivity(intent);
                    }
                });
                // Layout params exist only after addView, so the sizes are set afterwards. Each
                // thumbnail is 200 by 200 pixels and is followed by a spacer 15 pixels wide.
                holder.imagesContainer.addView(v);
                v.getLayoutParams().width = 200;
                v.getLayoutParams().height = 200;

                View divider = new View(this.ct);
                holder.imagesContainer.addView(divider);
                divider.getLayoutParams().width = 15;
                divider.getLayoutParams().height = 200;
            }
        }

        // Every section's visibility is set on each bind, so a recycled row does not keep the
        // state of an earlier rating.
        holder.commentOverall.setVisibility(rating.getCommentOverall().length() > 0 ? View.VISIBLE : View.GONE);
        // Category comments are hidden through their parent, which the cast requires to be a
        // LinearLayout in li_tour_rating.
        LinearLayout guiderRow = (LinearLayout)holder.commentGuider.getParent();
        guiderRow.setVisibility(rating.getCommentGuider().length() > 0 ? View.VISIBLE : View.GONE);
        LinearLayout itineraryRow = (LinearLayout)holder.commentItinerary.getParent();
        itineraryRow.setVisibility(rating.getCommentItinerary().length() > 0 ? View.VISIBLE : View.GONE);
        LinearLayout dinnerRow = (LinearLayout)holder.commentDinner.getParent();
        dinnerRow.setVisibility(rating.getCommentDinner().length() > 0 ? View.VISIBLE : View.GONE);
        LinearLayout transportRow = (LinearLayout)holder.commentTransport.getParent();
        transportRow.setVisibility(rating.getCommentTransport().length() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public void update(List<TourRatingEntity> inputs){
        // Replaces the list with the given one, kept by reference. Later append calls add to that
        // same list.
        this.ratings = inputs;
        this.notifyDataSetChanged();
    }

    public void append(List<TourRatingEntity> inputs){
        // Adds the new page after the ratings already held, so positions of earlier rows stay the
        // same.
        this.ratings.addAll(inputs);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return this.ratings.size();
    }

    @Override
    public TourRatingEntity getItem(int position){
        return this.ratings.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the item id.
        return position;
    }

    /**
     * Holds a row's subviews, found once at inflation and reused through the view tag.
     */
    static class ViewHolder {
        private SimpleDraweeView raterImage;
        private TextView raterName;
        private RatingBar rbScore;
        private TextView tvScore;
        private TextView rateDate;
        private TextView commentOverall;
        private TextView commentGuider;
        private TextView commentItinerary;
        private TextView commentTransport;
        private TextView commentDinner;
        private LinearLayout imagesContainer;
    }
}
