/*
 * Lists ratings for one tour, agent or order, chosen by which intent extra is present. It shows a
 * copy cached in the local database first and fetches from the server when nothing is cached or
 * the user taps refresh. fetchRatingList posts the current offset and target key. On success, a
 * first-page response (offset 0) is written to the database and initiateData re-reads and shows
 * it, while later pages are parsed straight into the adapter and appended. The offset field is
 * shared by the refresh button (resets it to 0), the load-more footer (sets it to the count
 * already loaded) and the callbacks that choose between replacing and appending. Order mode hides
 * paging and sends an authenticated request.
 */
package com.norlavex.admin.module.product.details;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourRatingEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TourRatingListActivity extends Activity implements JHttpRequestInterface {

    /**
     * Picks which key identifies the ratings: tour id, agent id or order code.
     */
    public enum MODE{
        ORDER,
        AGENT,
        TOUR
    }
    public enum DATA{
        DB,     // show db data first
        SERVER      // show server data
    }

    private MODE mode = MODE.AGENT;
    private DATA src = DATA.DB;

    private int tourID = -1;
    private int agentID = -1;
    private String orderCode = "";

    private TextView tvLastUpdate;
    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private ListView lvRatings;
    private TextView tvEmptyHint;
    private TourRatingListAdapter lvAdapterRatings;
    private LinearLayout panelLoadMore;

    private int offset = 0;

    /**
     * Limits the automatic fetch on an empty cache to the first initiateData call. When
     * initiateData runs again after a server response, it takes the display branch instead.
     */
    private boolean firstFetchFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Extras are checked in the order tour_id, agent_id, order_code, and the first one present
        // sets the mode. An intent with none of them finishes the activity.
        if(this.getIntent().hasExtra("tour_id")) {
            this.mode = MODE.TOUR;
            this.tourID = this.getIntent().getIntExtra("tour_id", -1);
        }else if(this.getIntent().hasExtra("agent_id")) {
            this.mode = MODE.AGENT;
            this.agentID = this.getIntent().getIntExtra("agent_id", -1);
        }else if(this.getIntent().hasExtra("order_code")) {
            this.mode = MODE.ORDER;
            this.orderCode = this.getIntent().getStringExtra("order_code");
        }else{
            this.finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_tour_ratings);

        this.initiateViewComponents();
        this.initiateData();
    }

    private void initiateViewComponents(){
        tvLastUpdate = findViewById(R.id.tour_ratings_last_update);

        btnReturn = findViewById(R.id.tour_ratings_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = findViewById(R.id.tour_ratings_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh restarts from the first page. Removing the footer and then adding it
                // restores the load-more panel that processInfo removes on an empty page, without
                // ever adding it twice.
                offset = 0;
                if(!mode.equals(MODE.ORDER)) {
                    lvRatings.removeFooterView(panelLoadMore);
                    lvRatings.addFooterView(panelLoadMore);
                }
                fetchRatingList();
            }
        });

        lvRatings = findViewById(R.id.tour_ratings_list);
        lvAdapterRatings = new TourRatingListAdapter(this);
        tvEmptyHint = findViewById(R.id.tour_ratings_empty_hint);
        panelLoadMore = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.ac_tour_ratings_load_more, null);
        lvRatings.addFooterView(panelLoadMore);

        lvRatings.setAdapter(lvAdapterRatings);
        lvRatings.setEmptyView(tvEmptyHint);

        // Order mode shows no load-more footer, and refresh does not add it back there.
        panelLoadMore.setVisibility(mode.equals(MODE.ORDER) ? View.GONE : View.VISIBLE);

        // load more
        panelLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next page starts after the ratings already shown; for example, with 10
                // ratings loaded, offset becomes 10.
                offset = lvAdapterRatings.getCount();
                fetchRatingList();
            }
        });
    }

    /**
     * Reads the cached response for the current target as a pair: the JSON text first and its save
     * time second. An empty save time is treated as no cache.
     */
    private void initiateData(){
        // initiate from db
        Pair<String, String> data = null;
        PublicDbHandler db = new PublicDbHandler();
        switch (this.mode) {
            case TOUR:
                data = db.loadPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_TOUR, "" + tourID);
                break;
            case AGENT:
                data = db.loadPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_AGENT, "" + agentID);
                break;
            case ORDER:
                data = db.loadPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_ORDER, orderCode);
                break;
            default:
                return;
        }

        // On the first call with no cached time, the server is asked instead. The success callback
        // caches the first page and calls this method again to display it.
        if(data.second.length() <= 0 && this.firstFetchFlag){
            this.firstFetchFlag = false;
            this.fetchRatingList();
        }else {
            // Shows when the cached copy was saved, using the time written by
            // onJHttpRequestSuccess.
            this.tvLastUpdate.setText(this.getString(R.string.common_last_update, Tool.parseUpdateDate(this, data.second)));
            this.tvLastUpdate.setVisibility(View.VISIBLE);

            try{
                JSimpleJSONObject obj = new JSimpleJSONObject(data.first);
                this.processInfo(obj);
            }catch(Exception e){
                // Parse failures are only logged, and the list stays as it was.
                e.printStackTrace();
            }
        }
    }

    private void fetchRatingList(){
        // The request carries the current time, formatted with the pattern from
        // api_system_dt_format.
        SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.api_system_dt_format), Locale.CHINA);
        String dt = sdf.format(new Date());

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("dt", dt);
        // offset selects the page; 0 asks for the first page.
        data.put("offset", this.offset + "");
        switch (this.mode){
            case TOUR:
                data.put("product", this.tourID+"");
                break;
            case AGENT:
                data.put("agent", this.agentID+"");
                break;
            case ORDER:
                data.put("code", this.orderCode);
                break;
            default:
                return;
        }

        // Only order lookups are built with authentication, through the flag passed to genParams.
        boolean auth = this.mode.equals(MODE.ORDER);
        String url = HttpRequestHelper.genURL(this, R.string.api_tour_ratings);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, auth);
        // "API_rating_list" is the identifier the success and failure callbacks receive, which
        // matches each response to this request.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_rating_list", url, params,
                this.getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * Decodes the "evaluations" array into rating entities, then changes the adapter. An empty
     * result removes the load-more footer and shows a toast, offset 0 replaces the list, and any
     * other offset appends to it.
     */
    private void processInfo(JSimpleJSONObject obj){
        JSimpleJSONArray ratingArray = obj.getJSONArray("evaluations");
        List<TourRatingEntity> ratings = new ArrayList<TourRatingEntity>();
        for(int i=0; i<ratingArray.getSize(); i++){
            TourRatingEntity r = new TourRatingEntity();
            r.decode(ratingArray.getJSONObject(i));
            ratings.add(r);
        }

        if(ratings.size() == 0){
            this.lvRatings.removeFooterView(this.panelLoadMore);

            // The toast says there are no more ratings when some are already listed, and otherwise
            // says there are none.
            String message = this.getString(lvAdapterRatings.getCount() > 0 ?
                    R.string.tour_ratings_no_more : R.string.tour_ratings_empty_hint);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        } else if(this.offset == 0) {
            this.lvAdapterRatings.update(ratings);
        } else{
            this.lvAdapterRatings.append(ratings);
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_rating_list":
                String data = result.toString();

                // Only first-page responses are cached, so the database holds page one and that
                // page is displayed through initiateData.
                if(this.offset == 0) {
                    // only save into db from first page
                    PublicDbHandler db = new PublicDbHandler();
                    // The save time is stored as text in yyyy-MM-dd HH:mm:ss form and is later
                    // shown as the last update.
                    String update_dt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date());
                    switch (this.mode) {
                        case TOUR:
                            db.insertPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_TOUR, "" + tourID, data, update_dt);
                            break;
                        case AGENT:
                            db.insertPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_AGENT, "" + agentID, data, update_dt);
                            break;
                        case ORDER:
                            db.insertPublicHTTPData(this, PublicDbHandler.DATA_TYPE_RATING_ORDER, orderCode, data, update_dt);
                            break;
                        default:
                            return;
                    }

                    this.src = DATA.SERVER;
                    // The saved time is never empty, so initiateData shows the just-saved page
                    // rather than fetching again.
                    this.initiateData();
                }else{
                    // Later pages bypass the cache; offset is non-zero here, so processInfo
                    // appends them.
                    this.processInfo(new JSimpleJSONObject(data));
                }
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        // No toast appears when translateErrorCode returns an empty message.
        if(message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
