/*
 * Shows the tour's introduction tab as a list built by TourIntroRecyclerViewAdapter from the tour
 * given to setData. The tour can arrive before or after the view exists; viewReadyFlag decides
 * whether setData fills the list at once or onCreateView fills it when the view is built.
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

public class TourIntroFragment extends Fragment {
    private View view;
    private boolean viewReadyFlag = false;

    private TourDetailsEntity tour;

    private RecyclerView rvTourIntros;
    private TourIntroRecyclerViewAdapter rvAdapterTourIntros;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so the adapter and its data
        // survive the view being recreated.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.ac_tour_details_tab_intro, container, false);

        rvTourIntros = (RecyclerView) view.findViewById(R.id.tour_intro_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvAdapterTourIntros = new TourIntroRecyclerViewAdapter(getActivity());

        rvTourIntros.setLayoutManager(linearLayoutManager);
        rvTourIntros.setAdapter(rvAdapterTourIntros);

        fillDataIntoViews();

        viewReadyFlag = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old parent so it can be added again, since a view
        // still attached to one parent cannot be added to another.
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews() {
        // Null until setData has been called.
        if (tour == null) {
            return;
        }

        rvAdapterTourIntros.update(this.tour);
    }

    public void setData(TourDetailsEntity tourDetailsObject) {
        this.tour = tourDetailsObject;

        if (viewReadyFlag) fillDataIntoViews();
    }
}
