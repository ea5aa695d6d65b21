/*
 * Lists an order's tourists and lets the user confirm them. The order arrives from
 * OrderDetailsActivity as a Serializable extra, and its tourists and basic.code feed
 * TouristListAdapter. The confirm button posts the order code; a successful reply shows a toast,
 * returns RESULT_OK and finishes, which makes the caller reload the order. A failed reply shows
 * the translated error, if there is one, and keeps the screen open so the user can try again.
 */
package com.norlavex.admin.module.order.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.order.OrderDetailsEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;

public class TouristActivity extends Activity implements JHttpRequestInterface {
    public static final String EXTRA_ORDER = "order_info";

    private ImageButton btnReturn;
    private Button btnConfirm;

    private ListView lvTourists;
    private TouristListAdapter lvAdapterTourists;

    private OrderDetailsEntity order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().hasExtra(EXTRA_ORDER)) {
            finish();
        } else {
            // The cast relies on the extra holding an OrderDetailsEntity, which is what
            // OrderDetailsActivity puts there.
            order = (OrderDetailsEntity) getIntent().getSerializableExtra(EXTRA_ORDER);

            setContentView(R.layout.ac_order_tourist);
            initiateViewComponents();
            // Must come after initiateViewComponents, which creates the adapter. The order code
            // travels with the list so that rows can build their picture links.
            lvAdapterTourists.update(order.tourists, order.basic.code);
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.tourist_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult returns RESULT_CANCELED, so the caller does not
                // reload.
                finish();
            }
        });

        btnConfirm = (Button) findViewById(R.id.tourist_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        lvTourists = (ListView) findViewById(R.id.tourist_list);
        lvAdapterTourists = new TouristListAdapter(this);
        lvTourists.setAdapter(lvAdapterTourists);
    }

    public void confirm() {
        HashMap<String, Object> data = new HashMap<>();
        // Only the order code is sent; the tourist list on screen is not part of the request.
        data.put("code", order.basic.code);

        String url = HttpRequestHelper.genURL(this, R.string.api_order_traveller_pic_confirm);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        // API_tourist_confirm is the only tag that onJHttpRequestSuccess handles.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_tourist_confirm", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String tag, Object data) {
        switch (tag) {
            case "API_tourist_confirm":
                String msg = getString(R.string.order_tourist_confirmed);
                JToast.customize(this,
                        msg,
                        R.mipmap.icon_toast,
                        JToast.DFT_SHORT);

                Intent it = getIntent();
                // Returns the launching intent as the result data; the caller checks only the
                // result code.
                setResult(RESULT_OK, it);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String tag, int reason) {
        // An empty translation means no toast, and the confirm button stays usable for another
        // attempt.
        String err = HttpRequestHelper.translateErrorCode(this, tag, reason);
        if (err.length() > 0) {
            JToast.customize(this,
                    err,
                    R.mipmap.icon_toast,
                    JToast.DFT_SHORT);
        }
    }
}
