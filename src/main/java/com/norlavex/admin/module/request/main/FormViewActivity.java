/*
 * Shows the full details of one request, passed as a serialized RequestEntity in the launching
 * intent, in an activity whose window is stretched to fill the screen. onCreate finishes at once
 * when the extra is missing. Otherwise it fills every text field a single time in
 * initiateViewComponents. A touch that no view consumes, or a click on any view other than the
 * panel, closes the activity.
 */
package com.norlavex.admin.module.request.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.request.RequestEntity;

/**
 * <code>FormViewActivity</code> defines the activity that
 * displays a detailed request (form)
 */
public class FormViewActivity
        extends Activity
        implements View.OnClickListener {
    /**
     * Intent extra key; the value must be a serialized RequestEntity, because onCreate casts it to
     * one.
     */
    public static final String EXTRA_FROM = "request_info";

    private RequestEntity request;

    private LinearLayout panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is missing no layout is set and request stays null.
        if(!getIntent().hasExtra(EXTRA_FROM))
            finish();
        else{
            request = (RequestEntity)getIntent().getSerializableExtra(EXTRA_FROM);
            setContentView(R.layout.ac_request_form);
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // request must already be set here, because every field below is read from it.
            initiateViewComponents();
        }
    }

    private void initiateViewComponents(){
        panel = (LinearLayout)findViewById(R.id.request_form_panel);
        panel.setOnClickListener(this);

        TextView    tvInfoName      = (TextView)findViewById(R.id.request_form_name),
                    tvInfoNumPPL    = (TextView)findViewById(R.id.request_form_num_people),
                    tvInfoHotel     = (TextView)findViewById(R.id.request_form_hotel),
                    tvInfoCar       = (TextView)findViewById(R.id.request_form_car),
                    tvInfoGuide     = (TextView)findViewById(R.id.request_form_guide),
                    tvInfoTicket    = (TextView)findViewById(R.id.request_form_ticket),
                    tvInfoShop      = (TextView)findViewById(R.id.request_form_shopping),
                    tvInfoMeal      = (TextView)findViewById(R.id.request_form_meal),
                    tvInfoRemarks   = (TextView)findViewById(R.id.request_form_remarks);

        // The negative and positive texts prefix each included-service line below.
        String  str_negative = getString(R.string.request_info_negative),
                str_positive = getString(R.string.request_info_positive);

        tvInfoName.setText(request.detail_customer_name);
        tvInfoNumPPL.setText(request.detail_num_people);

        // Each include flag is a string. "0" shows only the negative text. Any other value shows
        // the positive text followed by that service's description, so a hotel flag of "1" with
        // the description "X" displays the positive text plus "X". A null flag makes equals throw.
        tvInfoHotel.setText(request.detail_include_hotel.equals("0")?
                        str_negative :
                        str_positive + request.detail_desc_hotel);

        tvInfoCar.setText(request.detail_include_car.equals("0")?
                        str_negative :
                        str_positive + request.detail_desc_car);

        tvInfoGuide.setText(request.detail_include_guide.equals("0") ?
                str_negative :
                str_positive + request.detail_desc_guide);

        tvInfoTicket.setText(request.detail_include_ticket.equals("0") ?
                str_negative :
                str_positive + request.detail_desc_ticket);

        tvInfoShop.setText(request.detail_include_shopping.equals("0") ?
                str_negative :
                str_positive + request.detail_desc_shopping);

        tvInfoMeal.setText(request.detail_include_meal.equals("0") ?
                str_negative :
                str_positive + request.detail_desc_meal);

        tvInfoRemarks.setText(request.detail_remarks);
    }

    /**
     * Touches that the panel does not consume, such as those outside it, close the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Panel clicks are consumed so that tapping the content does not close the activity.
            case R.id.request_form_panel: break;
            default: finish(); break;
        }
    }
}
