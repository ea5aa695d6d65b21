/*
 * Shows a tour's price list in a fragment tab. setData stores the prices taken from a details
 * entity, and they reach the adapter either when onCreateView first builds the layout or at once
 * if the view already exists, whichever happens second. viewReadyFlag links these two entry
 * points, so prices set before the view exists are kept for later and prices set afterwards are
 * shown immediately. The inflated view is kept and handed back on later onCreateView calls, and
 * onDestroyView detaches it from its parent.
 */
package com.norlavex.admin.module.product.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourDetailsEntity;
import com.norlavex.admin.entity.tour.TourPriceEntity;

import java.util.List;

public class TourPriceFragment extends Fragment {

    private View view;

    private List<TourPriceEntity> prices;

    private RecyclerView rvTourPrice;
    private TourPriceRecyclerViewAdapter rvAdapterTourPrice;
    private TextView tvEmptyHint;

    private boolean viewReadyFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Returning the cached view skips re-inflation, so the adapter and the list it already
        // shows survive the fragment's view being recreated.
        if(this.view != null)
            return this.view;

        this.view = inflater.inflate(R.layout.ac_tour_details_tab_price, container, false);

        // initiate all view components
        this.rvTourPrice = this.view.findViewById(R.id.tour_price_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.rvAdapterTourPrice = new TourPriceRecyclerViewAdapter(getActivity());

        this.rvTourPrice.setLayoutManager(linearLayoutManager);
        this.rvTourPrice.setAdapter(this.rvAdapterTourPrice);

        this.tvEmptyHint = this.view.findViewById(R.id.tour_price_list_empty_hint);

        this.fillDataIntoViews();
        // Set only after the first fill, so every later setData call pushes its prices straight to
        // the adapter.
        this.viewReadyFlag = true;

        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                // Detaching lets the cached view be added to a new container the next time
                // onCreateView returns it.
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews() {
        // Null means setData has not run yet; that later call fills the views instead.
        if(this.prices == null)
            return;

        this.rvAdapterTourPrice.update(this.prices);
        // An empty list (size 0) shows the empty hint, and any entry hides it.
        this.tvEmptyHint.setVisibility(this.prices.size() > 0 ? View.GONE : View.VISIBLE);
    }

    // Assign data from outside
    public void setData(TourDetailsEntity tourDetailsObject){
        this.prices = tourDetailsObject.prices;
        if(this.viewReadyFlag)
            this.fillDataIntoViews();
    }
}
