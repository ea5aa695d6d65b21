/*
 * Shows a tour's terms in a RecyclerView tab. setData stores the terms and fills the adapter
 * immediately only once the view exists; before that, onCreateView fills it while building the
 * layout. The inflated view is cached and reused across onCreateView calls, and onDestroyView
 * detaches it from its parent so it can be attached again.
 */
package com.norlavex.admin.module.product.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourDetailsEntity;
import com.norlavex.admin.entity.tour.TourTermsEntity;

import java.util.List;

public class TourTermsFragment extends Fragment {

    private View view;

    private List<TourTermsEntity> terms;

    private RecyclerView rvTourTerms;
    private TourTermsRecyclerViewAdapter rvAdapterTourTerms;

    private boolean viewReadyFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reusing the earlier view keeps the adapter and its list in place.
        if(this.view != null)
            return this.view;

        this.view = inflater.inflate(R.layout.ac_tour_details_tab_terms, container, false);

        // initiate all view components
        this.rvTourTerms = this.view.findViewById(R.id.tour_terms_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.rvAdapterTourTerms = new TourTermsRecyclerViewAdapter(getActivity());
        this.rvTourTerms.setLayoutManager(linearLayoutManager);
        this.rvTourTerms.setAdapter(this.rvAdapterTourTerms);

        this.fillDataIntoViews();
        // Set after the first fill, so every later setData call pushes its terms straight to the
        // adapter.
        this.viewReadyFlag = true;

        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                // Detaching lets the cached view be added to a new container when onCreateView
                // returns it again.
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews() {
        // Null means no terms have been set yet; setData fills the list later.
        if(this.terms == null)
            return;
        this.rvAdapterTourTerms.update(this.terms);
    }

    // Assign data from outside
    public void setData(TourDetailsEntity tourDetailsObject){
        this.terms = tourDetailsObject.terms;
        if(this.viewReadyFlag)
            this.fillDataIntoViews();
    }
}
