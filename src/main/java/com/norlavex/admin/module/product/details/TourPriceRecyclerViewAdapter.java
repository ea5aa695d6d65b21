/*
 * Binds tour price entries to RecyclerView rows, one row per entry, each showing a title, an
 * average-price line and optional remarks. The list starts empty and is replaced as a whole by
 * update, which triggers a full refresh. Rows read the current list by position when they are
 * bound.
 */
package com.norlavex.admin.module.product.details;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourPriceEntity;

import java.util.ArrayList;
import java.util.List;

public class TourPriceRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TourPriceEntity> prices;
    private Context ct;

    public TourPriceRecyclerViewAdapter(Context context){
        super();

        this.prices = new ArrayList<TourPriceEntity>();
        this.ct = context;
    }

    public static class PriceViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView info;
        public TextView remarks;

        public PriceViewHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.tour_price_listitem_title);
            this.info = itemView.findViewById(R.id.tour_price_listitem_info);
            this.remarks = itemView.findViewById(R.id.tour_price_listitem_remarks);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_tour_price, parent, false);

        return new PriceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PriceViewHolder h = (PriceViewHolder)holder;
        // The cast holds because onCreateViewHolder returns a PriceViewHolder for every view type.
        TourPriceEntity price = this.prices.get(position);

        h.title.setText(price.translatePriceScale(this.ct));
        h.info.setText(price.translatePriceAverage(this.ct));
        h.remarks.setText(price.remarks);
        // Remarks collapse when their text is empty. Visibility is set in both branches because a
        // recycled holder may still carry the state of an earlier entry.
        if(price.remarks.length() == 0)
            h.remarks.setVisibility(View.GONE);
        else
            h.remarks.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return this.prices.size();
    }

    public void update(List<TourPriceEntity> prices){
        // The given list is kept by reference, and notifyDataSetChanged rebinds every visible row
        // from it.
        this.prices = prices;
        this.notifyDataSetChanged();
    }

    public int getCount(){
        return this.prices.size();
    }

    public Object getItem(int position){
        return position;
    }
}
