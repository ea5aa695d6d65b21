/*
 * Lets the user pick one product from two lists, tours and services, shown as two pages of a
 * ViewPager that stays in step with a tab bar. onCreate reads the optional channel and request
 * IDs, builds the views and fires two POST requests. Their responses come back through
 * onJHttpRequestSuccess, keyed by identifier, and each fills the matching list adapter. Tapping a
 * row calls proceed, which opens a follow-up screen for a channel or a request, or else hands the
 * product straight back to the caller. When that follow-up screen ends with RESULT_OK,
 * onActivityResult closes this screen with RESULT_OK too.
 */
package com.norlavex.admin.module.product.snapshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.message.room.SendSnapshotActivity;
import com.norlavex.admin.module.request.response.CreateResponseActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.adapter.ListViewPagerAdapter;
import com.norlavex.admin.system.tool.IconTabEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 *  Purpose :
 *      选择Product，以便插入到channel
 */
public class PickProductActivity extends Activity implements
        JHttpRequestInterface
{
    /**
     * Extra keys read from the launching intent; proceed reuses the same keys when it forwards the
     * IDs to the follow-up screens.
     */
    public static final String EXTRA_REQUEST_ID  = "request_id",
                               EXTRA_CHANNEL_ID  = "channel_id";
    /**
     * Extra key under which the picked product is passed forward or returned.
     */
    public static final String RESULT_PRODUCT    = "product";
    /**
     * -1 means the extra was absent; proceed treats any value above -1 as present.
     */
    private int requestID = -1, channelID = -1;

    /**
     * Request code for the follow-up screens; onActivityResult reacts only to this code.
     */
    public static final int    INTENT_PROCEED = 1001;

    // basic components
    private ImageButton btnReturn, btnRefresh;

    /**
     * Tab bar and pager mirror each other, so tab index i always matches page index i.
     */
    private CommonTabLayout tabLayout;
    private ViewPager pager;

    /**
     * Each page is a FrameLayout holding a ListView, its adapter and an empty-state hint.
     */
    private FrameLayout pageTours, pageServices;
    private ListView lvTours, lvServices;
    private PickProductListAdapter lvAdapterTours, lvAdapterServices;
    private TextView tvTourEmptyHint, tvServiceEmptyHint;

    // basic objects
    private TTAdminAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get ID
        channelID = getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1);
        // Both IDs fall back to -1 when missing. The account is loaded before fetchProducts runs
        // because that method reads the agent ID from it.
        requestID = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);

        // initiate account
        account = TTAdminAccount.getInstance(this);

        // set view
        setContentView(R.layout.ac_product_pick);

        // initiate view components
        initiateViewComponents();

        // setup ViewPager
        setUpViewPager();

        // make initial network request
        fetchProducts();
    }

    /**
     * initiate all view components
     */
    private void initiateViewComponents()
    {
        btnReturn = (ImageButton)findViewById(R.id.product_pick_return);
        btnReturn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Refresh re-sends both list requests; each response replaces its adapter's whole list
        // rather than appending to it.
        btnRefresh = (ImageButton)findViewById(R.id.product_pick_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fetchProducts();
            }
        });
    }

    /**
     * setup ViewPager
     */
    private void setUpViewPager()
    {
        // setting up tab
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        // Tab order must match the order of the pages vector below (tours, then services), because
        // tab positions are passed straight to the pager.
        int[] titles = {R.string.product_main_tab1, R.string.product_main_tab2};
        int tab_title;

        for (int i = 0; i < titles.length; i++)
        {
            tab_title = titles[i];
            tabEntities.add
            (
                new IconTabEntity(
                    getString(tab_title),
                    R.mipmap.app_icon,
                    R.mipmap.app_icon
                )
            );
        }
        tabLayout = (CommonTabLayout)findViewById(R.id.product_pick_tabs);
        tabLayout.setTabData(tabEntities);
        // Tab taps move the pager here, and page swipes move the tab in the page listener below;
        // together they keep both in step. pager is assigned later in this method, but it is only
        // read when a tab is tapped.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener()
        {
            @Override
            public void onTabSelect(int position)
            {
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position)
            {
            }
        });

        // setting up ViewPager
        // tour
        pageTours = (FrameLayout)findViewById(R.id.product_pick_tour_page);
        lvTours   = (ListView)findViewById(R.id.product_pick_tour);
        lvAdapterTours = new PickProductListAdapter(this);
        tvTourEmptyHint = (TextView)findViewById(R.id.product_pick_tour_empty_hint);
        lvTours.setAdapter(lvAdapterTours);
        // The hint is shown while the adapter has zero rows, including before the first response
        // arrives and when the server returns an empty array.
        lvTours.setEmptyView(tvTourEmptyHint);
        lvTours.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter's current list is indexed by the row position, so the picked entity
                // is exactly the one shown in that row.
                proceed(lvAdapterTours.getItem(position));
            }
        });

        // service
        pageServices  = (FrameLayout)findViewById(R.id.product_pick_service_page);
        lvServices    = (ListView)findViewById(R.id.product_pick_service);
        lvAdapterServices = new PickProductListAdapter(this);
        tvServiceEmptyHint = (TextView)findViewById(R.id.product_pick_service_empty_hint);
        lvServices.setAdapter(lvAdapterServices);
        lvServices.setEmptyView(tvServiceEmptyHint);
        lvServices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                proceed(lvAdapterServices.getItem(position));
            }
        });

        // customize adapter
        Vector<View> pages = new Vector<>();
        // Page order, tours then services, must match the tab titles above.
        pages.add(pageTours);
        pages.add(pageServices);
        pager = (ViewPager)findViewById(R.id.product_pick_pager);
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(this, pages);
        pager.setAdapter(adapter);
        // A limit equal to the page count (2) keeps both list pages alive, so swiping away from a
        // page never tears down its list.
        pager.setOffscreenPageLimit(pages.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    /**
     * proceed with the picked product (send to channel, respond to request, or return it)
     * @param product       : ProductBasicEntity
     */
    private void proceed(ProductBasicEntity product)
    {
        // Channel takes precedence over request. For example, channelID 7 with requestID 3 opens
        // SendSnapshotActivity with only the channel ID. With both at -1, the product is returned
        // directly.
        if (channelID > -1) {
            Intent intent = new Intent(this, SendSnapshotActivity.class);
            intent.putExtra(EXTRA_CHANNEL_ID, channelID);
            intent.putExtra(RESULT_PRODUCT, product);
            startActivityForResult(intent, INTENT_PROCEED);
        } else if (requestID > -1) {
            Intent intent = new Intent(this, CreateResponseActivity.class);
            intent.putExtra(EXTRA_REQUEST_ID, requestID);
            intent.putExtra(RESULT_PRODUCT, product);
            startActivityForResult(intent, INTENT_PROCEED);
        } else {
            // return intent
            Intent intent = getIntent();
            // The launching intent is reused as the result, so the caller gets its own extras back
            // along with the product.
            intent.putExtra(RESULT_PRODUCT, product);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * fetch all products
     */
    private void fetchProducts()
    {
        // Builds a 14-digit timestamp running from year to second; the "dt" field sends it
        // alongside the agent ID.
        SimpleDateFormat sdf        = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        HashMap<String, Object> data= new HashMap<>();
        data.put("dt",      sdf.format(new Date()));
        data.put("agent",   account.getAgentID());

        // The same parameter map serves both requests; only the URL and identifier differ.
        Map<String, String> params  = HttpRequestHelper.genParams(this, data, true);
        String url                  = HttpRequestHelper.genURL(this, R.string.api_tour_list);
        // The identifier string is what onJHttpRequestSuccess switches on to pick the tour list.
        JHttpPostRequest tourRequest= new JHttpPostRequest(
            this,
            this,
            "API_response_tours",
            url,
            params,
            ""
        );
        // The two requests are independent, so their responses can arrive in either order; each
        // one updates only its own list.
        tourRequest.execute(TTApplication.getInstance());

        url                         = HttpRequestHelper.genURL(this, R.string.api_service_list);
        JHttpPostRequest serviceRequest = new JHttpPostRequest(
            this,
            this,
            "API_response_services",
            url,
            params,
            ""
        );
        serviceRequest.execute(TTApplication.getInstance());
    }

    /**
     * Callback method for activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful follow-up closes this screen. If the follow-up is cancelled, the user
        // stays here and can pick again. The result sent back is the unchanged launching intent,
        // so no product extra is added here.
        if (requestCode == INTENT_PROCEED && resultCode == RESULT_OK)
        {
            // return intent
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Http request interface : success
     * @param identifier        : String
     * @param result            : JSON
     */
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        List<ProductBasicEntity> products;
        JSimpleJSONArray productArray;

        switch (identifier)
        {
            case "API_response_tours":
            case "API_response_services":
                // succeed to fetch products
                // generate new array
                products        = new ArrayList<>();
                // The result's string form is parsed as a JSON array of products. Each element is
                // decoded into a fresh entity, in server order.
                productArray    = new JSimpleJSONArray(result.toString());
                for (int i = 0; i < productArray.getSize(); i++)
                {
                    ProductBasicEntity product = new ProductBasicEntity();
                    product.decode(productArray.getJSONObject(i));

                    products.add(product);
                }

                // update corresponding list
                if (identifier.equals("API_response_tours"))
                    lvAdapterTours.update(products);
                else // services
                    lvAdapterServices.update(products);
                break;
        }
    }

    /**
     * Http request interface : fail
     * @param identifier        : String
     * @param code              : code
     */
    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
        // A toast is shown only when the helper returns a non-empty message, so codes it maps to
        // "" pass silently.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
