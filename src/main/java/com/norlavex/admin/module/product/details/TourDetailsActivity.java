/*
 * Shows one tour, either a live tour or a saved product snapshot, chosen by the ids in the
 * launching intent: a tour_id above zero selects the tour path, otherwise snapshot_id is used.
 * Stored JSON is read from the local public database and decoded into a TourDetailsEntity. The
 * entity fills a header panel and four tab fragments. A refresh posts to the matching API; on
 * success the response is written back to the database with the current time and the screen is
 * rebuilt by re-reading it, so the view reads its data only from the database. dataStatus, shared
 * with the inherited base class, tracks LOADING, READY and INVALID across these steps.
 */
package com.norlavex.admin.module.product.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JImageTextButton;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.SnapshotDetailsEntity;
import com.norlavex.admin.entity.tour.TourDetailsEntity;
import com.norlavex.admin.entity.tour.TourImageEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.library.adapters.ViewPagerAdapter;
import com.norlavex.admin.system.library.interfaces.DataLoadingFragmentActivity;
import com.norlavex.admin.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TourDetailsActivity extends DataLoadingFragmentActivity implements JHttpRequestInterface {
    /**
     * Number of tabs built in prepareViewFragments; it is also the pager's off-screen limit.
     */
    private static final int TAB_INDEX_COUNT = 4;

    private TTAdminAccount account;
    /**
     * Both default to -1 when the intent lacks the extra; only tourID > 0 is tested, so a tourID
     * of 0 or -1 falls to the snapshot path.
     */
    private int tourID = -1, snapshotID = -1;
    /**
     * Starts as an empty entity so the failure handler can test its id; loadDataFromDB either
     * decodes into it or, for a snapshot, replaces it with the snapshot's inner tour.
     */
    private TourDetailsEntity tour = new TourDetailsEntity();

    private ImageButton btnReturn, btnRefresh;
    private JImageTextButton btnRating;
    private ImageView ivTourInfoImage;
    private TextView tvTourInfoName, tvTourInfoNumDays, tvTourInfoProvider;

    private TourIntroFragment fragTourIntro;
    private TourItineraryFragment fragTourItinerary;
    private TourPriceFragment fragTourPrice;
    private TourTermsFragment fragTourTerms;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = TTAdminAccount.getInstance(this);

        tourID = getIntent().getIntExtra("tour_id", -1);
        snapshotID = getIntent().getIntExtra("snapshot_id", -1);

        setContentView(R.layout.ac_tour_details);

        // Hands control to the inherited loading procedure; tourID and snapshotID must already be
        // set because checkDataSource, loadDataFromDB and loadDataFromServer branch on them.
        startLoadingProcedures();
    }

    @Override
    protected void prepareViewBasic() {
        tvLastUpdate = (TextView) findViewById(R.id.tour_details_last_update);

        btnReturn = (ImageButton) findViewById(R.id.tour_details_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.tour_details_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps a second request from starting while one is in flight; the
                // LOADING status is set and shown before the request is sent.
                if (dataStatus != STATUS.LOADING) {
                    dataStatus = STATUS.LOADING;
                    checkDataWithView();

                    loadDataFromServer();
                }
            }
        });

        panelSysInfo = (TextView) findViewById(R.id.system_loading_tv);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.system_anim_loading);
        panelSysInfo.startAnimation(animation1);

        panelContent = (CoordinatorLayout) findViewById(R.id.tour_details_main);
    }

    @Override
    protected void prepareViewComponents() {
        btnRating = (JImageTextButton) findViewById(R.id.tour_details_info_rating);
        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TourDetailsActivity.this, TourRatingListActivity.class);
                // Uses the decoded tour's id rather than tourID, so it also works when the screen
                // was opened from a snapshot.
                intent.putExtra("tour_id", tour.id);
                startActivity(intent);
            }
        });

        ivTourInfoImage = (ImageView) findViewById(R.id.tour_details_info_image);
        tvTourInfoName = (TextView) findViewById(R.id.tour_details_info_name);
        tvTourInfoNumDays = (TextView) findViewById(R.id.tour_details_info_days);
        tvTourInfoProvider = (TextView) findViewById(R.id.tour_details_info_provider);
    }

    @Override
    protected void prepareViewFragments() {
        fragTourIntro = new TourIntroFragment();
        fragTourItinerary = new TourItineraryFragment();
        fragTourPrice = new TourPriceFragment();
        fragTourTerms = new TourTermsFragment();

        viewPager = (ViewPager) findViewById(R.id.tour_details_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragTourIntro, getString(R.string.tour_details_tab1));
        viewPagerAdapter.addFragment(fragTourItinerary, getString(R.string.tour_details_tab2));
        viewPagerAdapter.addFragment(fragTourPrice, getString(R.string.tour_details_tab3));
        viewPagerAdapter.addFragment(fragTourTerms, getString(R.string.tour_details_tab4));
        viewPager.setAdapter(viewPagerAdapter);
        // The limit counts pages on each side of the current one, so with four tabs every fragment
        // stays attached while the user swipes.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);

        tabLayout = (TabLayout) findViewById(R.id.tour_details_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected boolean checkDataSource() {
        dataStatus = STATUS.LOADING;

        /* Read data from database */
        PublicDbHandler db = new PublicDbHandler();
        Pair<String,String> data;
        if (tourID > 0) {
            data = db.loadTourDetails(this, tourID);
        } else {
            data = db.loadSnapshotDetails(this, snapshotID);
        }

        // data.second holds the stored update time, so an empty string means nothing is cached for
        // this id and false is returned.
        return data.second.length() > 0;
    }

    @Override
    protected void loadDataFromDB() {
        /* Read data from database */
        PublicDbHandler db = new PublicDbHandler();
        Pair<String,String> data;
        if (tourID > 0) {
            data = db.loadTourDetails(this, tourID);
        } else {
            data = db.loadSnapshotDetails(this, snapshotID);
        }

        /* Get last update date & time */
        strLastUpdate = Tool.parseUpdateDate(this, data.second);
        /* Parse data into entities */
        try {
            // A parse failure sets dataStatus to INVALID instead of crashing. A tour record
            // decodes straight into the existing entity. A snapshot record decodes into a wrapper,
            // and the wrapper's tour replaces the field.
            if (tourID > 0) {
                tour.decode(new JSimpleJSONObject(data.first));
            } else {
                SnapshotDetailsEntity snapshot = new SnapshotDetailsEntity();
                snapshot.decode(new JSimpleJSONObject(data.first));
                this.tour = snapshot.tour;
            }

            dataStatus = STATUS.READY;
        } catch (Exception e) {
            dataStatus = STATUS.INVALID;
            e.printStackTrace();
        }

        // Runs after the status is settled, so the view reflects READY or INVALID from this load.
        checkDataWithView();
    }

    @Override
    protected void loadDataFromServer() {
        // dt is the request time in the API's own format; Locale.CHINA fixes the formatting
        // symbols regardless of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.api_system_dt_format), Locale.CHINA);
        String dt = sdf.format(new Date());

        /* Construct post data */
        HashMap<String, Object> data = new HashMap<>();
        // Same id choice as checkDataSource: tourID when above zero, else snapshotID; offset is
        // always 0.
        data.put("id", (tourID > 0? tourID : snapshotID));
        data.put("dt", dt);
        data.put("offset", 0);

        String url = HttpRequestHelper.genURL(this, (tourID > 0? R.string.api_tour_details : R.string.api_product_snapshot));
        Map<String,String> params = HttpRequestHelper.genParams(this, data, false);

        /* Carry out asynchronous http post request */
        JHttpPostRequest request = new JHttpPostRequest(this, this,
                (tourID > 0? "API_fetch_tour" : "API_fetch_snap"), url, params, "");
        // The identifier given to the request is what onJHttpRequestSuccess and
        // onJHttpRequestFailed switch on, so it must match their case labels.
        request.execute(TTApplication.getInstance());
    }

    @Override
    protected void fillDataIntoView() {
        // Nothing is drawn unless the last load decoded cleanly.
        if (dataStatus != STATUS.READY) {
            return;
        }

        /* Fill up summary info panel */
        /* Display the first full-size tour image */
        for (int i = 0; i < tour.images.size(); i++) {
            // Takes the first image that is full size and has a key; if none qualifies the header
            // image is left as it was. Example: [thumb, keyless, full A, full B] shows A.
            TourImageEntity image = tour.images.get(i);
            if (image.thumb || image.key.length() == 0) continue;

            String url = HttpRequestHelper.genImageURL(this, image.cat + "/" + image.key);
            ImageLoader.getInstance().displayImage(url, ivTourInfoImage);
            break;
        }

        /* Fill up tour main information */
        tvTourInfoName.setText(tour.name);
        // A service-type tour shows a fixed label; any other type fills the day format with
        // numDays, e.g. 5 gives "5".
        tvTourInfoNumDays.setText((tour.type.equals("service")? getString(R.string.tour_details_days_service) : getString(R.string.tour_details_days, "" + tour.numDays)));
        // Hidden whenever numDays is 0, even for a service tour.
        tvTourInfoNumDays.setVisibility((tour.numDays == 0? View.GONE : View.VISIBLE));
        tvTourInfoProvider.setText(tour.agent.name);

        /* Fill up individual section information */
        fragTourIntro.setData(tour);
        // Every fragment gets the same entity; a fragment whose view is not built yet keeps it and
        // fills its view when it is created.
        fragTourItinerary.setData(tour);
        fragTourPrice.setData(tour);
        fragTourTerms.setData(tour);

        // For service tours the second tab is renamed both in the adapter and on the tab that
        // already exists.
        if (tour.type.equals("service")) {
            viewPagerAdapter.updateTitle(1, getString(R.string.tour_details_tab2_service));
            tabLayout.getTabAt(1).setText(getString(R.string.tour_details_tab2_service));
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        PublicDbHandler db = new PublicDbHandler();
        switch (identifier) {
            case "API_fetch_tour": {
                // Stores the raw response with the current time as yyyy-MM-dd HH:mm:ss, then
                // re-reads it through loadDataFromDB, so decoding and the last-update text follow
                // the same path as a cached load.
                String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                db.insertTourDetails(this, tourID, result.toString(), update_dt);
                loadDataFromDB();
                break;
            }
            case "API_fetch_snap": {
                String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                // Same as the tour case, keyed by snapshotID.
                db.insertSnapShotDetails(this, snapshotID, result.toString(), update_dt);
                loadDataFromDB();
                break;
            }
            // Any other identifier is ignored.
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        /* Translate system/server error into user-friendly error message */
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        /* Pop up error hint box */
        if (message.length() > 0) {
            // The translated toast appears only when the helper returns a non-empty message.
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }

        // For the two detail requests a second, fixed refresh-failed toast follows, so two toasts
        // can appear for one failure.
        if (identifier.equals("API_fetch_tour")
                || identifier.equals("API_fetch_snap")) {
            // A tour never decoded keeps its id of -1: nothing to show, so the loading-failed
            // panel stays. Otherwise the content loaded before is shown again.
            dataStatus = (tour.id == -1? STATUS.INVALID : STATUS.READY);
            checkDataWithView();

            message = getString(R.string.tour_details_refresh_failed);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
