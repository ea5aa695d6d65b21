/*
 * Shows products on two tabs, tours and services, each a ListView on its own ViewPager page. Tab
 * selection and page swipes update each other through two listeners. On first creation the
 * fragment inflates its layout, wires the views and fetches both lists, and the refresh button
 * fetches again. fetchProducts sends two POST requests with the same parameters, tagged
 * "API_tours" and "API_services". The success callback decodes the JSON array into
 * ProductBasicEntity objects and hands them to the adapter matching the tag. Tapping a row in
 * either list opens TourDetailsActivity with the product id as "tour_id".
 */
package com.norlavex.admin.module.product.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norlavex.admin.module.product.details.TourDetailsActivity;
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
 * Implementing JHttpRequestInterface lets both product requests report back through
 * onJHttpRequestSuccess and onJHttpRequestFailed on this fragment.
 */
public class ProductFragment extends Fragment implements JHttpRequestInterface{
    private TTAdminAccount account;

    private View view;
    private CommonTabLayout tabLayout;

    private ViewPager pager;
    private FrameLayout pageTours, pageServices;

    private ListView lvTours, lvServices;
    private TextView tvTourEmptyHint, tvServiceEmptyHint;
    private ImageButton btnRefresh;

    private ProductListAdapter lvAdapterTours, lvAdapterServices;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once inflated, the view is kept and returned as is on later calls. The lists keep their
        // data and no new fetch is made.
        if (this.view != null) return this.view;
        else {
            account = TTAdminAccount.getInstance(getActivity());

            this.view = inflater.inflate(R.layout.ac_product_main, container, false);
            // Order matters here. account must be set before fetchProducts reads the agent id, and
            // setUpViewPager must create both adapters before any response tries to update them.
            this.initiateViewComponents();
            this.setUpViewPager();
            this.fetchProducts();
            return this.view;
        }
    }

    private void initiateViewComponents(){
        btnRefresh = (ImageButton)view.findViewById(R.id.product_main_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchProducts();
            }
        });
    }

    private void setUpViewPager(){
        //region TAB
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        int[] titles = new int[]{
                R.string.product_main_tab1,
                R.string.product_main_tab2
        };
        // One tab is added per title, in the same order as the pages: tours, then services. Each
        // tab passes the app icon twice.
        for (int i = 0; i < titles.length; i++) {
            tabEntities.add(new IconTabEntity(getString(titles[i]), R.mipmap.app_icon, R.mipmap.app_icon));
        }
        tabLayout = (CommonTabLayout) view.findViewById(R.id.product_main_tabs);
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab index maps straight to page index because tabs and pages share the same
                // order.
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {}
        });
        //endregion TAB

        //region TOUR PAGE
        this.pageTours = (FrameLayout)view.findViewById(R.id.product_main_tour_page);

        this.lvTours = (ListView)view.findViewById(R.id.product_main_tour);
        this.lvAdapterTours = new ProductListAdapter(getActivity());
        this.tvTourEmptyHint = (TextView)view.findViewById(R.id.product_main_tour_empty_hint);
        this.lvTours.setAdapter(lvAdapterTours);
        // When the adapter holds no products, for example after an empty response, the list shows
        // the hint text instead.
        this.lvTours.setEmptyView(tvTourEmptyHint);
        this.lvTours.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                intent.putExtra("tour_id", lvAdapterTours.getItem(pos).id);
                startActivity(intent);
            }
        });
        //endregion TOUR PAGE

        //region SERVICE PAGE
        this.pageServices = (FrameLayout)view.findViewById(R.id.product_main_service_page);

        this.lvServices = (ListView)view.findViewById(R.id.product_main_service);
        this.lvAdapterServices = new ProductListAdapter(getActivity());
        this.tvServiceEmptyHint = (TextView)view.findViewById(R.id.product_main_service_empty_hint);
        this.lvServices.setAdapter(lvAdapterServices);
        this.lvServices.setEmptyView(tvServiceEmptyHint);
        this.lvServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                // Service rows also open TourDetailsActivity, under the same "tour_id" key.
                intent.putExtra("tour_id", lvAdapterServices.getItem(pos).id);
                startActivity(intent);
            }
        });
        //endregion SERVICE PAGE

        //region PAGER
        Vector<View> pages = new Vector<>();
        pages.add(pageTours);
        pages.add(pageServices);
        this.pager = (ViewPager)this.view.findViewById(R.id.product_main_pager);
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(this.getActivity(), pages);
        this.pager.setAdapter(adapter);
        // Setting the offscreen limit to the page count (2) keeps both pages alive while swiping
        // between them.
        this.pager.setOffscreenPageLimit(pages.size());
        this.pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {
                        // Together with the tab listener, this keeps tab highlight and visible
                        // page in step.
                        tabLayout.setCurrentTab(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });
        //endregion PAGER
    }

    private void fetchProducts(){
        // The timestamp is 14 digits: year, month, day, hour, minute, second. It uses the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

        HashMap<String, Object> data = new HashMap<>();
        data.put("dt", sdf.format(new Date()));
        data.put("agent", account.getAgentID());

        // This one params map is built once and sent with both requests.
        Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);

        String url = HttpRequestHelper.genURL(this.getActivity(), R.string.api_tour_list);
        // The identifier string is what the callbacks switch on to tell the two responses apart.
        JHttpPostRequest r1 = new JHttpPostRequest(this.getActivity(), this, "API_tours", url, params, "");
        // Each response updates only its own adapter, so the order in which the two requests
        // finish does not matter.
        r1.execute(TTApplication.getInstance());


        url = HttpRequestHelper.genURL(this.getActivity(), R.string.api_service_list);
        JHttpPostRequest r2 = new JHttpPostRequest(this.getActivity(), this, "API_services", url, params, "");
        r2.execute(TTApplication.getInstance());
    }

    //region NETWORK CALLBACK
    public void onJHttpRequestSuccess(String identifier, Object result){
        // Identifiers other than the two product tags are ignored.
        switch (identifier){
            case "API_tours":
            case "API_services":
                // The result's string form is parsed as a JSON array. An empty array yields an
                // empty list, which brings up the empty hint.
                JSimpleJSONArray productArray = new JSimpleJSONArray(result.toString());
                List<ProductBasicEntity> products = new ArrayList<>();
                for(int i = 0; i < productArray.getSize(); i++){
                    ProductBasicEntity product = new ProductBasicEntity();
                    product.decode(productArray.getJSONObject(i));
                    products.add(product);
                }

                // Both tags share the parsing above. Only the target adapter depends on the tag.
                if(identifier.equals("API_tours"))
                    lvAdapterTours.update(products);
                else
                    lvAdapterServices.update(products);
                break;
        }
    }

    public void onJHttpRequestFailed(String identifier, int code){
        String message = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
        // An empty translated message means no toast is shown for that failure.
        if(message.length() > 0)
            JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
    //endregion
}
