/*
 * Shows one order, looked up by the code passed as EXTRA_ORDER_CODE, and keeps it current.
 * onCreate builds the views and requests the details; each later onResume or onNewIntent requests
 * them again in the background form. A successful reply is decoded into the shared order field,
 * and displayOrderDetails redraws every section from it. From this screen the user can open the
 * tour snapshot, open TouristActivity to confirm travellers (an OK result there triggers another
 * fetch), or fetch channel info and enter its message room.
 */
package com.norlavex.admin.module.order.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.order.OrderDetailsEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.adapter.TitleDescListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailsActivity extends Activity implements JHttpRequestInterface {
    /**
     * Key under which callers must put the order code; without it, onCreate finishes at once.
     */
    public static final String EXTRA_ORDER_CODE = "order_code";
    /**
     * Request code for TouristActivity, matched again in onActivityResult.
     */
    public static final int ORDER_CONFIRM_TOURIST = 1001;

    private ImageButton btnReturn, btnRefresh;
    private TextView tvBasicDocCode, tvBasicAgentCode, tvStepHint, tvContactUser;
    private TextView tvProductTitle, tvProductDate, tvProductDetails;
    private LinearLayout panelTourist, panelInsurance, panelCoupon;
    private TextView tvTouristEmpty, tvInsuranceEmpty, tvCouponEmpty, operTourist;
    private ImageView ivContractSigned;
    private TextView tvPriceProduct, tvPriceInsurance, tvPriceCoupon, tvPriceTotal;

    /**
     * Set only after onCreate has built the views, so onResume and onNewIntent never fetch for a
     * screen that was finished for lack of an order code.
     */
    private boolean ready = false;

    private String orderCode = "";
    /**
     * Starts empty and is filled in place by decode on each details reply; the click handlers read
     * it, so they always act on the latest decoded order.
     */
    private OrderDetailsEntity order = new OrderDetailsEntity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity launched without the code closes without showing anything, and ready stays
        // false.
        if (!getIntent().hasExtra(EXTRA_ORDER_CODE)) {
            finish();
        } else {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);

            setContentView(R.layout.ac_order_details);
            initiateViewComponents();
            fetchOrderDetails(false);

            // Set after the first fetch, so the onResume that follows onCreate also issues a
            // background fetch.
            ready = true;
        }
    }

    @Override
    protected void onResume() {
        if (ready) {
            fetchOrderDetails(true);
        }

        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so later getIntent() calls see the new one, and takes its order.
        setIntent(intent);
        orderCode = intent.getStringExtra(EXTRA_ORDER_CODE);

        // Uses the background form of fetchOrderDetails, as onResume does.
        if (ready) {
            fetchOrderDetails(true);
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.order_details_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.order_details_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button uses the foreground form, which passes the request message.
                fetchOrderDetails(false);
            }
        });

        tvBasicDocCode = (TextView) findViewById(R.id.order_details_basic_doc_code);
        tvBasicAgentCode = (TextView) findViewById(R.id.order_details_basic_agent_code);
        tvStepHint = (TextView) findViewById(R.id.order_details_step_hint);
        tvContactUser = (TextView) findViewById(R.id.order_details_contact);
        tvContactUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads order.basic.channel from the last decoded order; this text is hidden while
                // that channel is -1.
                fetchChannelInfo();
            }
        });

        tvProductTitle = (TextView) findViewById(R.id.order_info_product_title);
        tvProductDate = (TextView) findViewById(R.id.order_info_date);
        tvProductDetails = (TextView) findViewById(R.id.order_info_details);
        tvProductDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order != null) {
                    Intent it = new Intent(OrderDetailsActivity.this, TourDetailsActivity.class);
                    // Opens the tour by the snapshot id stored with the order.
                    it.putExtra("snapshot_id", order.snapshot.id);
                    startActivity(it);
                }
            }
        });

        panelTourist = (LinearLayout) findViewById(R.id.order_info_tourist_container);
        tvTouristEmpty = (TextView) findViewById(R.id.order_info_tourist_empty);
        operTourist = (TextView) findViewById(R.id.order_info_tourist_details);
        operTourist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirmation screen only while no travellers are confirmed; once they
                // are, the text stays but a click does nothing.
                if (order.basic.travelers_confirmed < 1) {
                    Intent it = new Intent(OrderDetailsActivity.this, TouristActivity.class);
                    // Passes the whole order as a Serializable extra; TouristActivity reads its
                    // tourists and basic.code.
                    it.putExtra(TouristActivity.EXTRA_ORDER, order);
                    // Started for a result so that a successful confirmation reloads this order.
                    startActivityForResult(it, ORDER_CONFIRM_TOURIST);
                }
            }
        });

        ivContractSigned = (ImageView) findViewById(R.id.order_info_contract_signed);

        panelInsurance = (LinearLayout) findViewById(R.id.order_info_insurance_container);
        tvInsuranceEmpty = (TextView) findViewById(R.id.order_info_insurance_empty);

        panelCoupon = (LinearLayout) findViewById(R.id.order_info_coupon_container);
        tvCouponEmpty = (TextView) findViewById(R.id.order_info_coupon_empty);

        tvPriceProduct = (TextView) findViewById(R.id.order_info_price_product);
        tvPriceInsurance = (TextView) findViewById(R.id.order_info_price_insurance);
        tvPriceCoupon = (TextView) findViewById(R.id.order_info_price_coupon);
        tvPriceTotal = (TextView) findViewById(R.id.order_info_price_total);
    }

    /**
     * Posts the current orderCode under "code" with the tag API_order_details, which
     * onJHttpRequestSuccess uses to route the reply. When background is true, an empty string goes
     * where the msg_request text would otherwise go.
     */
    private void fetchOrderDetails(boolean background) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", orderCode);

        String url = HttpRequestHelper.genURL(this, R.string.api_order_details);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_order_details", url, params, background ? "" : getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void fetchChannelInfo() {
        HashMap<String, Object> data = new HashMap<>();
        // Needs an order that has already been decoded.
        data.put("channel", order.basic.channel);

        String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_info);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        // Tagged API_channel_info; a successful reply opens RoomActivity.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_channel_info", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ORDER_CONFIRM_TOURIST:
                // Any other result skips the reload. For example, leaving TouristActivity by its
                // return button gives RESULT_CANCELED.
                if (resultCode == RESULT_OK) {
                    fetchOrderDetails(false);
                }
                break;

            default:
                break;
        }
    }

    private void displayOrderDetails() {
        tvBasicDocCode.setText(getString(R.string.order_list_doc_code, order.basic.order_documentno));
        tvBasicAgentCode.setText(getString(R.string.order_agent_code, order.basic.agent_documentno));
        tvStepHint.setText(order.basic.translateStatus(this));
        tvStepHint.setBackgroundResource(order.basic.getStatusColor());
        // A channel of -1 marks an order with no message channel, so the contact entry is hidden.
        tvContactUser.setVisibility(order.basic.channel == -1 ? View.GONE : View.VISIBLE);

        tvProductTitle.setText(order.snapshot.tour.name);
        tvProductDate.setText(getString(R.string.order_info_date, order.basic.date_s + " / " + order.basic.date_e));
        operTourist.setText(getString(order.basic.travelers_confirmed > 0 ? R.string.order_info_tourist_confirmed : R.string.order_info_tourist_confirm));
        // The panel and the confirm text appear only when there are tourists; otherwise the empty
        // hint appears.
        panelTourist.setVisibility(order.tourists.size() == 0 ? View.GONE : View.VISIBLE);
        tvTouristEmpty.setVisibility(order.tourists.size() > 0 ? View.GONE : View.VISIBLE);
        operTourist.setVisibility(order.tourists.size() == 0 ? View.GONE : View.VISIBLE);

        // Clears the rows from the last display so that a refresh does not append a second copy.
        panelTourist.removeAllViewsInLayout();
        // The panels are plain LinearLayouts, so each adapter here only inflates rows: getView
        // with no view to recycle builds a fresh row for each item, and that row is added
        // directly.
        TouristPickListAdapter touristAdapter = new TouristPickListAdapter(this);
        touristAdapter.update(order.tourists);

        for(int i=0; i<touristAdapter.getCount(); i++) {
            View v = touristAdapter.getView(i, null, null);
            panelTourist.addView(v);
        }

        ivContractSigned.setVisibility(order.basic.terms_checked > 0 ? View.VISIBLE : View.GONE);

        panelInsurance.setVisibility(order.insurances.size() == 0 ? View.GONE : View.VISIBLE);
        tvInsuranceEmpty.setVisibility(order.insurances.size() > 0 ? View.GONE : View.VISIBLE);
        panelInsurance.removeAllViewsInLayout();
        // With an empty preselect list, update marks nothing, so the check icons follow the picked
        // flags as decoded into each insurance entity.
        InsuranceListAdapter insuranceAdapter = new InsuranceListAdapter(this, new ArrayList<Integer>());
        insuranceAdapter.update(order.insurances);
        for(int i=0; i<insuranceAdapter.getCount(); i++) {
            View v = insuranceAdapter.getView(i, null, null);
            panelInsurance.addView(v);
        }

        panelCoupon.setVisibility(order.coupons.size() == 0 ? View.GONE : View.VISIBLE);
        tvCouponEmpty.setVisibility(order.coupons.size() > 0 ? View.GONE : View.VISIBLE);
        panelCoupon.removeAllViewsInLayout();
        List<Pair<String, String>> coupons = new ArrayList<>();
        for(int i=0; i<order.coupons.size(); i++) {
            // Each coupon becomes a title/description pair: its name, and its code in the
            // order_coupon_item_code format.
            coupons.add(new Pair<String, String>(order.coupons.get(i).getName(), getString(R.string.order_coupon_item_code, order.coupons.get(i).getCode())));
        }
        TitleDescListAdapter couponAdapter = new TitleDescListAdapter(this);
        couponAdapter.update(coupons);
        for(int i=0; i<couponAdapter.getCount(); i++) {
            View v = couponAdapter.getView(i, null, null);
            panelCoupon.addView(v);
        }

        // All four amounts come from order.price and share the common_price_unit format.
        tvPriceProduct.setText(getString(R.string.common_price_unit, order.price.getOrder()));
        tvPriceInsurance.setText(getString(R.string.common_price_unit, order.price.getInsurance()));
        tvPriceCoupon.setText(getString(R.string.common_price_unit, order.price.getCoupon()));
        tvPriceTotal.setText(getString(R.string.common_price_unit, order.price.getTotal()));
    }

    @Override
    public void onJHttpRequestSuccess(String tag, Object data) {
        switch (tag) {
            case "API_order_details":
                // The reply text is parsed and decoded into the existing order object, and then
                // every section is redrawn.
                JSimpleJSONObject record = new JSimpleJSONObject(data.toString());

                order.decode(record);
                displayOrderDetails();
                break;

            case "API_channel_info":
                JSimpleJSONObject obj = new JSimpleJSONObject(data.toString());

                ChannelInfoEntity channel = new ChannelInfoEntity();
                // Missing keys fall back to -1 or an empty string; the reply's "mode" value
                // becomes the channel type.
                channel.id = obj.getInteger("id", -1);
                channel.topic = obj.getString("topic", "");
                channel.code = obj.getString("code", "");
                channel.type = obj.getString("mode", "");

                Intent it = new Intent(this, RoomActivity.class);
                it.putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String tag, int reason) {
        // If the translated message is empty, no toast appears; in either case a failure leaves
        // the screen as it was.
        String err = HttpRequestHelper.translateErrorCode(this, tag, reason);
        if (err.length() > 0) {
            JToast.customize(this,
                    err,
                    R.mipmap.icon_toast,
                    JToast.DFT_SHORT);
        }
    }
}
