/*
 * Hosts five main tabs in a ViewPager that is kept in step with a CommonTabLayout, and keeps the
 * message tab up to date. A FetchChannelsTask on the shared handler first runs two seconds after
 * creation and then every sixty seconds. Each run posts a channel request; on success the JSON
 * goes to a PrivateDbRequestTask, and its completion refreshes the message fragment. While the
 * activity is resumed, a MessageReceiver registered for KeepAliveService.INCOME_MESSAGE also
 * refreshes that fragment. An EXTRA_PAGE_INDEX extra on the launching or a new intent selects the
 * tab, and Back must be pressed twice within 800 ms to close.
 */
package com.norlavex.admin.module.launch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.module.account.AccountFragment;
import com.norlavex.admin.module.message.main.MessageFragment;
import com.norlavex.admin.module.order.main.OrderFragment;
import com.norlavex.admin.module.product.main.ProductFragment;
import com.norlavex.admin.module.request.main.RequestFragment;
import com.norlavex.admin.service.data.sql.pri.PrivateDbRequestTask;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.service.notification.MessageReceiver;
import com.norlavex.admin.service.sync.KeepAliveService;
import com.norlavex.admin.system.library.adapters.ViewPagerAdapter;
import com.norlavex.admin.system.library.interfaces.DBRequestInterface;
import com.norlavex.admin.system.library.interfaces.MessageInterface;
import com.norlavex.admin.system.tool.IconTabEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements JHttpRequestInterface, MessageInterface, DBRequestInterface {

    /**
     * Intent extra naming the tab to show, counted in the order the fragments are added in
     * setUpViewPager (0 is the request tab); a missing extra or a negative value leaves the
     * current page alone.
     */
    public static final String EXTRA_PAGE_INDEX = "page_index";

    private static final String TAG = "TT-ADMIN";
    /**
     * Must equal the number of fragments added and the length of the titles and icon arrays,
     * because the tab loop indexes those arrays from 0 to this count minus one.
     */
    private static final int TAB_INDEX_COUNT = 5;

    // data
    private FetchChannelsTask fetchChannelTask;
    /**
     * -1 means no tab was requested; every place that uses it checks for a value above -1 before
     * moving the pager.
     */
    private int current_tab_index = -1;
    /**
     * Time of the last Back press that showed the quit hint. Starting at -1 makes the first press
     * always show the hint, since the difference from the current time is far above 800.
     */
    private long lastQuitPressedTime = -1;
    private MessageReceiver messageReceiver;
    /**
     * Created on the main thread. FetchChannelsTask posts and removes itself on this handler, so
     * each fetch starts on the main thread.
     */
    private Handler handler = new Handler();

    // components
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private CommonTabLayout tabLayout;
    private RequestFragment fragRequest;
    private MessageFragment fragMessage;
    private ProductFragment fragProduct;
    private OrderFragment fragOrder;
    private AccountFragment fragAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_main);

        setUpViewPager();

        // start Channel Fetching Process
        fetchChannelTask = new FetchChannelsTask();
        // The first fetch waits two seconds; after that the task reposts itself on its own period.
        handler.postDelayed(fetchChannelTask, 2000);

    }

    private void setUpViewPager() {
        //创建fragment
        fragRequest = new RequestFragment();
        fragMessage = new MessageFragment();
        fragProduct = new ProductFragment();
        fragOrder = new OrderFragment();
        fragAccount = new AccountFragment();
        //绑定view
        viewPager = (ViewPager) findViewById(R.id.main_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        //添加tab
        viewPagerAdapter.addFragment(fragRequest, null);
        viewPagerAdapter.addFragment(fragMessage, null);
        viewPagerAdapter.addFragment(fragProduct, null);
        viewPagerAdapter.addFragment(fragOrder, null);
        viewPagerAdapter.addFragment(fragAccount, null);
        //设置adapter
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps all five pages attached instead of destroying
        // pages that are off screen.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Swipes move the tab strip here, and tab taps move the pager in onTabSelect
                // below, so the two stay in step in both directions.
                tabLayout.setCurrentTab(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        //设置tabs
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<CustomTabEntity>();
        int[] titles = {R.string.main_tab1, R.string.main_tab2, R.string.main_tab3, R.string.main_tab4, R.string.main_tab5};
        int[] selIcons = {R.mipmap.tab_icon_main_t1_s, R.mipmap.tab_icon_main_t2_s, R.mipmap.tab_icon_main_t3_s, R.mipmap.tab_icon_main_t4_s, R.mipmap.tab_icon_main_t5_s};
        int[] unselIcons = {R.mipmap.tab_icon_main_t1_u, R.mipmap.tab_icon_main_t2_u, R.mipmap.tab_icon_main_t3_u, R.mipmap.tab_icon_main_t4_u, R.mipmap.tab_icon_main_t5_u};
        for (int i = 0; i < TAB_INDEX_COUNT; i++) {
            // The same index i picks the title and both icons, so the three arrays must list tabs
            // in the same order as the fragments.
            tabEntities.add(new IconTabEntity(getString(titles[i]), selIcons[i], unselIcons[i]));
        }
        tabLayout = (CommonTabLayout) findViewById(R.id.main_tabs);
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        //记录页码
        if (current_tab_index > -1 && viewPager != null)
            viewPager.setCurrentItem(current_tab_index);
    }

    /**
     * Override Android API : onResume() method.
     */
    public void onResume() {
        super.onResume();
        //recover current tab index
        current_tab_index = getIntent().getIntExtra(EXTRA_PAGE_INDEX, -1);
        if (current_tab_index > -1 && viewPager != null)
            viewPager.setCurrentItem(current_tab_index);
        //add broadcast receiver
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(KeepAliveService.INCOME_MESSAGE);
        registerReceiver(messageReceiver, messageFilter);
        //fragment refresh
        if (fragMessage != null)
            fragMessage.refresh();
    }

    public void onPause() {
        super.onPause();
        // Must match the registration made in onResume; unregistering a receiver that was never
        // registered makes Android throw.
        unregisterReceiver(messageReceiver);
    }

    protected void onDestroy() {
        // Removes the pending repost, which ends the periodic fetch loop together with the
        // activity.
        fetchChannelTask.disable();
        super.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        // Without setIntent, the onResume that follows would still read the old intent's extra.
        setIntent(intent);
        if (intent.hasExtra(EXTRA_PAGE_INDEX)) {
            current_tab_index = intent.getIntExtra(EXTRA_PAGE_INDEX, -1);
            if (current_tab_index > -1 && viewPager != null)
                viewPager.setCurrentItem(current_tab_index);
            // Only tab 0 is refreshed explicitly when a new intent selects it; other indices just
            // switch the page.
            switch (current_tab_index) {
                case 0:
                    if (fragRequest != null)
                        fragRequest.refresh();
                    break;
            }
        }
    }

    @Override
    public void onReceiveMessage(int messageID) {
        if (fragMessage != null)
            fragMessage.refresh();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Example: a press at 10000 ms stores 10000 and shows the hint. A second press at
            // 10500 gives 500 < 800 and finishes. A second press at 11000 gives 1000, so the hint
            // shows again and the stored time becomes 11000.
            if (System.currentTimeMillis() - lastQuitPressedTime < 800)
                finish();
            else {
                lastQuitPressedTime = System.currentTimeMillis();
                String message = getString(R.string.msg_quit_hint);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
            }
            // Returning true consumes Back, so a single press never closes the activity through
            // the default handling.
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list) {
        switch (identify) {
            case PrivateDbRequestTask.LOAD_CHANNEL_RESULT:
                fragMessage.refresh();
                break;
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object jsonData) {
        switch (identifier) {
            case "API_fetch_channel":
                // The DB task's completion callback then refreshes the message tab.
                PrivateDbRequestTask dbTask = new PrivateDbRequestTask(this, this, PrivateDbRequestTask.LOAD_CHANNEL_RESULT, "");
                // The response object is rebuilt as a JSimpleJSONObject from its string form
                // before the DB task runs.
                dbTask.setJSONData(new JSimpleJSONObject(jsonData.toString()));
                dbTask.execute();
                break;
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int errorCode) {
        // An empty translated message means no toast is shown for this error.
        String errorMsg = HttpRequestHelper.translateErrorCode(this, identifier, errorCode);
        if (errorMsg.length() > 0) {
            JToast.customize(this, errorMsg, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

    /**
     * Fetch Channels Task
     */
    private class FetchChannelsTask implements Runnable {

        /**
         * Given in seconds and converted to milliseconds in run; 60 gives a 60000 ms delay.
         */
        private int period = 60;//seconds

        public void run() {
            fetch();
            // The next run is scheduled right after the request is posted, so the interval does
            // not wait for the response to arrive.
            handler.postDelayed(this, period * 1000);
        }

        public void disable() {
            // Removes only this Runnable's pending posts from the shared handler; other posts on
            // it are kept.
            handler.removeCallbacks(this);
        }

        private void fetch() {
            Log.d(TAG, "------------- Channel Fetching --------");

            HashMap<String, Object> data = new HashMap<>();
            String url = HttpRequestHelper.genURL(MainActivity.this, R.string.api_message_channel);
            Map<String, String> params = HttpRequestHelper.genParams(MainActivity.this, data, true);
            // The "API_fetch_channel" identifier routes the response back to this activity's
            // onJHttpRequestSuccess or onJHttpRequestFailed.
            JHttpPostRequest request = new JHttpPostRequest(MainActivity.this, MainActivity.this, "API_fetch_channel", url, params, "");
            request.execute(TTApplication.getInstance());
        }
    }
}
