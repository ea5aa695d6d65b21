/*
 * Shows tour terms in a RecyclerView, one row per TourTermsEntity with a title and a content text
 * cut to 50 characters plus " ..." until the row is tapped. A tap flips the entity's own expanded
 * flag and rebinds every row, so the expanded state lives in the data, not in the views. update
 * swaps in a new list and redraws.
 */
package com.norlavex.admin.module.product.details;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourTermsEntity;

import java.util.ArrayList;
import java.util.List;

public class TourTermsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context ct;
    private List<TourTermsEntity> terms = new ArrayList<>();

    public TourTermsRecyclerViewAdapter(Context context){
        ct = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_tour_terms, parent, false);
        return new TermsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TermsViewHolder h = (TermsViewHolder)holder;
        TourTermsEntity term = terms.get(position);

        h.title.setText(term.title);
        // Content visibility is reset on every bind, whatever state a reused holder had.
        h.content.setVisibility(View.VISIBLE);
        // While collapsed, content of 50 or more characters is cut: an 80-character text shows its
        // first 50 characters plus " ...", and a text of exactly 50 also gets " ..." appended. A
        // 49-character text is shown whole.
        h.content.setText(term.content.length() >= 50 && !term.expanded ?
                term.content.substring(0, 50)+" ...":
                term.content);

        // Rows too short to be cut get no arrow. Longer rows get a right-side arrow: down when
        // collapsed, up when expanded.
        if(term.content.length() < 50) {
            h.title.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else {
            h.title.setCompoundDrawablesWithIntrinsicBounds(0,0, !term.expanded ?
                    R.mipmap.icon_arrow_down : R.mipmap.icon_arrow_up, 0);
        }

        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written onto the entity inside the list given to update, so the
                // caller's objects change too. The full notify redraws every row, not just this
                // one.
                terms.get(position).expanded = !terms.get(position).expanded;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    public void update(List<TourTermsEntity> terms){
        // The list is kept by reference, not copied. It must not be null, because getItemCount
        // calls size on it.
        this.terms = terms;
        notifyDataSetChanged();
    }

    public int getCount(){
        return terms.size();
    }

    public Object getItem(int position){
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    public static class TermsViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView title, content;

        public TermsViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout)itemView.findViewById(R.id.tour_terms_listitem_container);
            title = (TextView)itemView.findViewById(R.id.tour_terms_listitem_title);
            content = (TextView)itemView.findViewById(R.id.tour_terms_listitem_content);

        }
    }
}
