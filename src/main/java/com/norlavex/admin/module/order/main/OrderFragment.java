/*
 * Shows an agent's orders in two swipeable tabs, active and finished, each a ListView with its own
 * adapter and empty hint. When the hosting activity passes a channel id, orders are fetched from
 * the server for that channel each time data is initiated. Otherwise the last server reply is
 * cached per account in a private database and shown with its update time, and the server is only
 * called on a first load with nothing stored or when refresh is pressed. In cached mode,
 * onJHttpRequestSuccess stores each reply and re-runs initiateData, so the lists are drawn from
 * the stored copy, and processOrders splits the orders between the two adapters.
 */
package com.norlavex.admin.module.order.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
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
import com.norlavex.admin.entity.order.OrderBasicEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.order.details.OrderDetailsActivity;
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

public class OrderFragment extends Fragment implements JHttpRequestInterface {
	public static final String EXTRA_ROOM_CHANNEL = "order_channel";

	private TTAdminAccount account;

	private View view;

	private CommonTabLayout tabLayout;
	private ViewPager pager;

	private FrameLayout pageActiveOrders, pageDoneOrders;
	private ListView lvActiveOrders, lvDoneOrders;
	private OrderListAdapter lvAdapterActiveOrders, lvAdapterDoneOrders;
	private TextView tvActiveEmptyHint, tvDoneEmptyHint;

	private TextView tvLastUpdate;
	private ImageButton btnReturn, btnRefresh;

	/**
	 * Prevents a fetch loop: the flag is cleared before the first automatic fetch. Once the reply
	 * is stored and initiateData runs again, the cached branch is then taken even if the stored
	 * timestamp is empty.
	 */
	private boolean firstFetchFlag = true;

	/**
	 * -1 means no channel extra was given. Any value above -1 switches the screen to channel mode:
	 * the return button shows, the cache is skipped and the channel is sent with the request.
	 */
	private int channelID = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in a field, so a repeat call reuses it without reading extras
		// or fetching again.
		if (view != null)
			return view;
		else {
			this.channelID = getActivity().getIntent().getIntExtra(
					EXTRA_ROOM_CHANNEL, -1);
			this.account = TTAdminAccount.getInstance(getActivity());

			view = inflater.inflate(R.layout.ac_order_main, container, false);

			// Order matters: initiateData writes to tvLastUpdate and to the list adapters, which
			// the two earlier calls create.
			initiateViewComponents();
			setUpViewPager();
			initiateData();
			return view;
		}
	}

	private void initiateViewComponents() {
		tvLastUpdate = (TextView) view
				.findViewById(R.id.order_main_last_update);

		btnReturn = (ImageButton) view.findViewById(R.id.order_main_return);
		// The return button only appears in channel mode, where it closes the hosting activity.
		btnReturn.setVisibility(this.channelID > -1 ? View.VISIBLE : View.GONE);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		btnRefresh = (ImageButton) view.findViewById(R.id.order_main_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fetchOrders();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setUpViewPager() {
		ArrayList<CustomTabEntity> tabEntities = new ArrayList<CustomTabEntity>();
		int[] titles = new int[] { R.string.order_list_tab1,
				R.string.order_list_tab2 };
		for (int t = 0; t < titles.length; t++)
			tabEntities.add(new IconTabEntity(getString(titles[t]),
					R.mipmap.app_icon, R.mipmap.app_icon));
		tabLayout = (CommonTabLayout) view
				.findViewById(R.id.order_main_tabs);
		tabLayout.setTabData(tabEntities);
		// Tabs and pager drive each other: a tab tap moves the pager here, and a swipe updates the
		// tab in onPageSelected below.
		tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelect(int position) {
				pager.setCurrentItem(position);
			}

			@Override
			public void onTabReselect(int position) {
			}
		});

		// pages
		pageActiveOrders = (FrameLayout) view
				.findViewById(R.id.order_main_active_page);
		lvActiveOrders = (ListView) view.findViewById(R.id.order_main_active);
		lvAdapterActiveOrders = new OrderListAdapter(getActivity());
		tvActiveEmptyHint = (TextView) view
				.findViewById(R.id.order_main_active_empty_hint);
		lvActiveOrders.setAdapter(lvAdapterActiveOrders);
		lvActiveOrders.setEmptyView(tvActiveEmptyHint);
		lvActiveOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent order_details_intent = new Intent(getActivity(),
						OrderDetailsActivity.class);
				// The tapped row's order code is passed on, so the details screen opens that
				// order.
				order_details_intent.putExtra(OrderDetailsActivity.EXTRA_ORDER_CODE,
						lvAdapterActiveOrders.getItem(position).code);
				startActivity(order_details_intent);
			}
		});

		pageDoneOrders = (FrameLayout) view
				.findViewById(R.id.order_main_done_page);
		lvDoneOrders = (ListView) view.findViewById(R.id.order_main_done);
		lvAdapterDoneOrders = new OrderListAdapter(getActivity());
		tvDoneEmptyHint = (TextView) view
				.findViewById(R.id.order_main_done_empty_hint);
		lvDoneOrders.setAdapter(lvAdapterDoneOrders);
		lvDoneOrders.setEmptyView(tvDoneEmptyHint);
		lvDoneOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent order_details_intent = new Intent(getActivity(),
						OrderDetailsActivity.class);
				order_details_intent.putExtra(OrderDetailsActivity.EXTRA_ORDER_CODE,
						lvAdapterDoneOrders.getItem(position).code);
				startActivity(order_details_intent);
			}
		});

		// build pages
		final Vector<View> pages = new Vector<View>();
		pages.add(pageActiveOrders);
		pages.add(pageDoneOrders);
		pager = (ViewPager) view.findViewById(R.id.order_main_pager);
		final ListViewPagerAdapter adapter = new ListViewPagerAdapter(
				getActivity(), pages);
		pager.setAdapter(adapter);
		// A limit equal to the page count keeps both list pages attached while swiping between
		// them.
		pager.setOffscreenPageLimit(pages.size());
		// -- event handler
		final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				tabLayout.setCurrentTab(position);
			}
		};
		pager.addOnPageChangeListener(pagerListener);
	}

	private void initiateData() {
		if (this.channelID > -1)
			this.fetchOrders();
		else {
			PrivateDbHandler db = new PrivateDbHandler(this.account.getID());
			Pair<String, String> data = db.loadPrivateHTTPData(getActivity(),
					PrivateDbHandler.DATA_TYPE_ORDER);

			// Example: on a first run with nothing stored, the timestamp is empty and
			// firstFetchFlag is true, so the else branch clears the flag and fetches. After the
			// reply is stored this method runs again, and this branch now shows the cache.
			if (data.second.length() > 0 || !this.firstFetchFlag) {
				// display
				this.tvLastUpdate.setText(getString(
						R.string.common_last_update,
						Tool.parseUpdateDate(getActivity(), data.second)));
				this.tvLastUpdate.setVisibility(View.VISIBLE);
				// A cache that fails to parse as a JSON array is only logged, and both lists stay
				// as they were.
				try {
					// decode and process orders
					JSimpleJSONArray orderArray = new JSimpleJSONArray(
							data.first);
					processOrders(orderArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				this.firstFetchFlag = false;
				// fetch
				this.fetchOrders();
			}
		}
	}

	/**
	 * The channel id is added to the request data, and the channel endpoint chosen, only in
	 * channel mode. The identifier API_order_list is what onJHttpRequestSuccess matches to handle
	 * the reply.
	 */
	private void fetchOrders() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (this.channelID > -1)
			// room
			data.put("channel", this.channelID);
		String url = HttpRequestHelper
				.genURL(
						getActivity(),
						this.channelID > -1 ? R.string.api_order_fetch_channel_agent
								: R.string.api_order_fetch_agent);
		Map<String, String> params = HttpRequestHelper.genParams(getActivity(),
				data, true);
		JHttpPostRequest request = new JHttpPostRequest(getActivity(), this,
				"API_order_list", url, params,
				getString(R.string.msg_request));
		request.execute(TTApplication.getInstance());
	}

	/**
	 * Rebuilds both lists from scratch on each call. For example, three orders with statuses 100,
	 * 700 and 300 give two active rows and one finished row.
	 */
	public void processOrders(JSimpleJSONArray orderArray) {
		List<OrderBasicEntity> actives = new ArrayList<OrderBasicEntity>();
		List<OrderBasicEntity> dones = new ArrayList<OrderBasicEntity>();
		for (int j = 0; j < orderArray.getSize(); j++) {
			OrderBasicEntity order = new OrderBasicEntity();
			order.decode(orderArray.getJSONObject(j));
			// status 700 marks a finished order
			if (order.status == 700)
				dones.add(order);
			else
				actives.add(order);
		}
		this.lvAdapterActiveOrders.update(actives);
		this.lvAdapterDoneOrders.update(dones);
	}

	@Override
	public void onJHttpRequestSuccess(String identifier, Object result) {
		switch (identifier) {
		case "API_order_list":
			// save history and update display.
			if (this.channelID > -1)
				processOrders(new JSimpleJSONArray(result.toString()));
			else {
				PrivateDbHandler db = new PrivateDbHandler(this.account.getID());

				// The store time is recorded as a formatted timestamp, which initiateData later
				// passes to Tool.parseUpdateDate for the last-update label.
				String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.CHINA).format(new Date());
				db.insertPrivateHTTPData(getActivity(),
						PrivateDbHandler.DATA_TYPE_ORDER, result.toString(),
						update_dt);

				initiateData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onJHttpRequestFailed(String identifier, int code) {
		String message = HttpRequestHelper.translateErrorCode(getActivity(),
				identifier, code);
		// An empty translated message means no toast is shown for that failure.
		if (message.length() > 0)
			JToast.customize(getActivity(), message,
					R.mipmap.icon_toast, JToast.DFT_SHORT);
	}
}
