/*
 * Lists itinerary entries for the itinerary tab, one row per entry, sorted by day number. update
 * sorts the given list and redraws the rows. setTourType only stores the type, and the type
 * decides each row's heading.
 */
package com.norlavex.admin.module.product.details;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourItineraryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TourItineraryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context ct;

    private String tourType = "";
    private List<TourItineraryEntity> itineraries = new ArrayList<>();

    public static class ItineraryViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView desc;

        public ItineraryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.listitem_tour_schedule_day);
            desc = (TextView) itemView.findViewById(R.id.listitem_tour_schedule_details);
        }
    }

    public TourItineraryRecyclerViewAdapter(Context context) {
        this.ct = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_tour_itinerary, parent, false);
        return new ItineraryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItineraryViewHolder h = (ItineraryViewHolder) holder;

        TourItineraryEntity day = itineraries.get(position);
        // Service tours use one fixed heading on every row; other tours fill the day format with
        // the entry's day, e.g. day 2 gives "2".
        h.name.setText((this.tourType.equals("service")? ct.getString(R.string.tour_schedule_day_service) : ct.getString(R.string.tour_schedule_day, "" + day.day)));
        h.desc.setText(day.details);
    }

    @Override
    public int getItemCount() {
        return itineraries.size();
    }

    public void update(List<TourItineraryEntity> input) {
        // The caller's list is kept and sorted in place, so the caller sees the new order too.
        this.itineraries = input;

        /*
         * Sort tour schedule by day
         */
        Collections.sort(this.itineraries, new Comparator<TourItineraryEntity>() {
            @Override
            public int compare(TourItineraryEntity c1, TourItineraryEntity c2) {
                // Ascending by day: days 3, 1, 2 become 1, 2, 3.
                return c1.day - c2.day;
            }
        });

        notifyDataSetChanged();
    }

    public void setTourType(String tourType) {
        // No notify here; the new type shows up when rows are next bound.
        this.tourType = tourType;
    }

    /**
     * Same count as getItemCount.
     */
    public int getCount() {
        return itineraries.size();
    }

    /**
     * Returns the position, not the entry.
     */
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
