/*
 * Shows the tour's itinerary tab: a day-by-day list, or an empty hint when the tour has no
 * itinerary entries. setData keeps the tour's itinerary list and type. The list is pushed into
 * TourItineraryRecyclerViewAdapter at once if the view exists, otherwise when onCreateView builds
 * it. The view is inflated once and reused whenever the fragment's view is recreated.
 */
package com.norlavex.admin.module.product.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourDetailsEntity;
import com.norlavex.admin.entity.tour.TourItineraryEntity;

import java.util.List;

public class TourItineraryFragment extends Fragment {
    private View view;
    private boolean viewReadyFlag = false;

    private String tourType = "";
    private List<TourItineraryEntity> itineraries;

    private RecyclerView rvTourSchedule;
    private TourItineraryRecyclerViewAdapter rvAdapterTourSchedule;
    private TextView tvEmptyHint;
    private ImageView ivIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning the cached view keeps the adapter, its sorted data and the visibility states
        // already set.
        if (view != null) return view;

        view = inflater.inflate(R.layout.ac_tour_details_tab_schedule, container, false);

        rvTourSchedule = (RecyclerView) view.findViewById(R.id.tour_schedule_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvAdapterTourSchedule = new TourItineraryRecyclerViewAdapter(getActivity());

        rvTourSchedule.setLayoutManager(linearLayoutManager);
        rvTourSchedule.setAdapter(rvAdapterTourSchedule);

        tvEmptyHint = (TextView) view.findViewById(R.id.tour_schedule_list_empty_hint);
        ivIndicator = (ImageView) view.findViewById(R.id.tour_schedule_listview_indicator);

        fillDataIntoViews();

        viewReadyFlag = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view so the next onCreateView can hand it to a new parent.
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews() {
        // Null until setData runs, or when the entity's own list is null.
        if (itineraries == null) {
            return;
        }

        rvAdapterTourSchedule.update(itineraries);
        // The type is set right after update without a notify of its own; rows bound afterwards
        // use it.
        rvAdapterTourSchedule.setTourType(this.tourType);
        // The hint and the indicator are opposites: an empty list shows the hint and hides the
        // indicator, and any entry does the reverse.
        tvEmptyHint.setVisibility((itineraries.size() > 0 ? View.GONE : View.VISIBLE));
        ivIndicator.setVisibility((itineraries.size() == 0 ? View.GONE : View.VISIBLE));
    }

    public void setData(TourDetailsEntity tourDetailsObject) {
        // Keeps a reference to the entity's own list, which the adapter then sorts in place.
        this.itineraries = tourDetailsObject.itineraries;
        this.tourType = tourDetailsObject.type;

        if (viewReadyFlag) fillDataIntoViews();
    }
}
