/*
 * Lists an agent's requests in two tabs, one for new requests and one for handled requests.
 * onCreateView inflates the layout once and caches it. It wires the tab bar and the view pager to
 * follow each other, then starts a fetch. fetchRequests posts to the request-list API. On success,
 * the raw response is stored with a timestamp in the account's private database. initiateData then
 * reads it back, splits the entries by whether they have a last response time and hands each group
 * to its adapter. On failure, a toast shows the translated error message.
 */
package com.norlavex.admin.module.request.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norlavex.admin.entity.request.RequestEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.adapter.ListViewPagerAdapter;
import com.norlavex.admin.system.tool.IconTabEntity;
import com.norlavex.admin.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * <code>RequestFragment</code> defines the fragment that lists
 * new and handled requests.
 *
 */
public class RequestFragment
        extends Fragment
        implements JHttpRequestInterface{
    
    private CommonTabLayout tabLayout;

    private ViewPager   pager;
    private ListView    lvNews,
                        lvHandleds;
    private RequestListAdapter  lvAdapterNews,
                                lvAdapterHandleds;
    private TextView    tvLastUpdate,
                        tvNewsEmptyHint,
                        tvHandledsEmptyHint;
    private ImageButton btnRefresh;
    private FrameLayout pageNews,
                        pageHandleds;

    /**
     * The root view is cached so that later onCreateView calls reuse the same views and adapters
     * and do not fetch again.
     */
    private View view;

    private TTAdminAccount account;
    /**
     * Lets an empty stored timestamp trigger at most one extra fetch from initiateData.
     */
    private boolean firstFetchFlag = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view != null) return view;
        else {
            // The account is needed before any fetch, because the private database is keyed by the
            // account ID.
            account = TTAdminAccount.getInstance(getActivity());
            view = inflater.inflate(R.layout.ac_request_main, container, false);

            initiateViewComponents();
            setUpViewPager();
            // The fetch runs after the pager is set up, because its success path fills the
            // adapters created there.
            fetchRequests();
            return view;
        }
    }

    private void initiateViewComponents(){
        tvLastUpdate = (TextView)view.findViewById(R.id.request_main_last_update);
        btnRefresh = (ImageButton)view.findViewById(R.id.request_main_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRequests();
            }
        });
    }

    private void setUpViewPager(){
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        // Two tabs, each using the same icon for its selected and unselected states.
        for(int i : new int[]{R.string.request_main_tab1, R.string.request_main_tab2})
            tabEntities.add(new IconTabEntity(getString(i), R.mipmap.app_icon, R.mipmap.app_icon));

        tabLayout = (CommonTabLayout)view.findViewById(R.id.request_main_tabs);
        tabLayout.setTabData(tabEntities);

        // Selecting a tab moves the pager, and the page listener below moves the tab, so the two
        // stay in step whichever one the user touches.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) { }
        });

        pageNews = (FrameLayout)view.findViewById(R.id.request_main_new_page);
        lvNews = (ListView)view.findViewById(R.id.request_main_new);
        lvAdapterNews = new RequestListAdapter(getActivity());
        tvNewsEmptyHint = (TextView)view.findViewById(R.id.request_main_new_empty_hint);
        lvNews.setAdapter(lvAdapterNews);
        // The ListView shows the hint text in place of the list whenever its adapter is empty.
        lvNews.setEmptyView(tvNewsEmptyHint);

        pageHandleds = (FrameLayout)view.findViewById(R.id.request_main_handled_page);
        lvHandleds = (ListView)view.findViewById(R.id.request_main_handled);
        lvAdapterHandleds = new RequestListAdapter(getActivity());
        tvHandledsEmptyHint = (TextView)view.findViewById(R.id.request_main_handled_empty_hint);
        lvHandleds.setAdapter(lvAdapterHandleds);
        lvHandleds.setEmptyView(tvHandledsEmptyHint);

        // The page order must match the tab order: index 0 holds new requests and index 1 holds
        // handled ones.
        Vector<View> pages = new Vector<>();
        pages.add(pageNews);
        pages.add(pageHandleds);

        pager = (ViewPager) view.findViewById(R.id.request_main_pager);
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(getActivity(), pages);
        pager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps both list pages alive when the user
        // switches tabs.
        pager.setOffscreenPageLimit(pages.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * Loads the cached request-list response for this account. data.first is the JSON array text
     * and data.second is the stored update time.
     */
    private void initiateData(){
        PrivateDbHandler db = new PrivateDbHandler(account.getID());
        Pair<String, String>    data = db.loadPrivateHTTPData(getActivity(), PrivateDbHandler.DATA_TYPE_REQUEST);

        // On the first call, an empty update time triggers another fetch instead of showing the
        // data. On later calls the stored text is parsed whatever its time.
        if(data.second.length() <= 0 && firstFetchFlag){
            firstFetchFlag = false;
            fetchRequests();
        } else {
            tvLastUpdate.setText(getString(R.string.common_last_update, Tool.parseUpdateDate(getActivity(), data.second)));
            tvLastUpdate.setVisibility(View.VISIBLE);

            try{
                List<RequestEntity> news = new ArrayList<>(),
                                    handled = new ArrayList<>();

                JSimpleJSONArray    requestArray = new JSimpleJSONArray(data.first);
                for(int i = 0; i < requestArray.getSize(); i++){
                    RequestEntity request = new RequestEntity();
                    request.decode(requestArray.getJSONObject(i));
                    // An entry with an empty last_response_dt counts as new, and any other entry
                    // counts as handled. For example, three entries of which one has a response
                    // time give two new and one handled.
                    if (request.last_response_dt.length() == 0) news.add(request);
                    else handled.add(request);
                }

                // Each adapter receives a fresh list that replaces its previous contents.
                lvAdapterNews.update(news);
                lvAdapterHandleds.update(handled);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Public entry point so that callers outside the fragment can reload the list.
     */
    public void refresh(){
        fetchRequests();
    }

    private void fetchRequests(){
        HashMap<String, Object> data = new HashMap<>();

        String  url = HttpRequestHelper.genURL(getActivity(), R.string.api_request_agent_fetch);
        Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);

        // The identifier "API_request_list" must match the case in onJHttpRequestSuccess, or the
        // response is ignored.
        JHttpPostRequest request = new JHttpPostRequest(getActivity(), this, "API_request_list", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier){
            case "API_request_list":
                PrivateDbHandler db = new PrivateDbHandler(account.getID());
                // Local time in the yyyy-MM-dd HH:mm:ss form. It is stored with the response and
                // later shown through Tool.parseUpdateDate as the last update.
                String  update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                // The response is written to the database before it is parsed, because
                // initiateData reads the list only from there.
                db.insertPrivateHTTPData(getActivity(), PrivateDbHandler.DATA_TYPE_REQUEST, result.toString(), update_dt);
                initiateData();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        String  message = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
        // An empty translated message means no toast is shown.
        if(message.length() > 0)
            JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
