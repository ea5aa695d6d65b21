/*
 * Lists the snapshots of one product and returns the one the user taps. The screen needs a
 * product_id extra, and without it it closes before showing anything. fetchSnapshots posts the
 * product ID. The success callback decodes the returned JSON array into SnapshotBasicEntity
 * objects and hands them to the list adapter. A tap puts the chosen snapshot on the launching
 * intent and finishes with RESULT_OK.
 */
package com.norlavex.admin.module.product.snapshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Purpose :
 *      Snapshot Selection Page
 */
public class SnapshotActivity extends Activity implements
        JHttpRequestInterface
{
    /**
     * Required extra; onCreate finishes at once if it is absent.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    /**
     * Sent as the "product" field of every snapshot request.
     */
    private int productID = -1;

    /**
     * Extra key under which the chosen snapshot is returned.
     */
    public static final String RESULT_SNAPSHOT  = "snapshot";

    // basic components
    private ImageButton btnReturn, btnRefresh;

    private ListView lvSnapshots;
    private TextView tvSnapshotEmptyHint;
    private SnapshotListAdapter lvAdapterSnapshots;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // check intent
        if (!getIntent().hasExtra(EXTRA_PRODUCT_ID))
        {
            // The return stops onCreate here, so no layout is set and no request is sent once the
            // screen is closing.
            finish();
            return;
        } else {
            productID = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        }

        setContentView(R.layout.ac_product_snapshot);
        initiateViewComponents(); // initiate view component

        // Runs after the views are built, because the response callback writes into
        // lvAdapterSnapshots.
        fetchSnapshots(); // fetch data
    }

    /**
     * initiate view component
     */
    private void initiateViewComponents()
    {
        btnReturn = (ImageButton)findViewById(R.id.product_snapshot_return);
        btnReturn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnRefresh = (ImageButton)findViewById(R.id.product_snapshot_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-sends the request; the response replaces the list instead of appending to it.
                fetchSnapshots();
            }
        });

        lvSnapshots = (ListView)findViewById(R.id.product_snapshot_list);
        lvAdapterSnapshots = new SnapshotListAdapter(this);
        tvSnapshotEmptyHint= (TextView)findViewById(R.id.product_snapshot_empty_hint);
        lvSnapshots.setAdapter(lvAdapterSnapshots);
        // The hint is shown whenever the adapter has no rows, before the first response and after
        // an empty one.
        lvSnapshots.setEmptyView(tvSnapshotEmptyHint);
        lvSnapshots.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The launching intent is reused as the result, so the caller gets its own extras
                // back plus the snapshot.
                Intent intent = getIntent();
                intent.putExtra(RESULT_SNAPSHOT, lvAdapterSnapshots.getItem(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * fetch snapshots
     */
    private void fetchSnapshots()
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("product", productID);

        String url = HttpRequestHelper.genURL(this, R.string.api_product_snapshot_agent);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);

        // The identifier must match the case label in onJHttpRequestSuccess, or the response is
        // ignored.
        JHttpPostRequest snapshotRequest = new JHttpPostRequest(
            this,
            this,
            "API_response_snapshots",
            url,
            params,
            ""
        );
        // The request runs on the application instance; its result arrives through the two
        // interface callbacks below.
        snapshotRequest.execute(TTApplication.getInstance());
    }

    /**
     * Http request interface : success
     * @param identifier        : String
     * @param result            : JSON
     */
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        switch (identifier)
        {
            case "API_response_snapshots":
                // succeed to fetch snapshots
                // generate new array
                List<SnapshotBasicEntity> snapshots = new ArrayList<>();
                // The result's string form is parsed as a JSON array; each element becomes one
                // SnapshotBasicEntity, in server order.
                JSimpleJSONArray ssArray = new JSimpleJSONArray(result.toString());
                for (int i = 0; i < ssArray.getSize(); i++)
                {
                    SnapshotBasicEntity snapshot = new SnapshotBasicEntity();
                    snapshot.decode(ssArray.getJSONObject(i));

                    snapshots.add(snapshot);
                }

                // update
                lvAdapterSnapshots.update(snapshots);
                // An empty array yields an empty list, which shows the empty hint. Any other
                // identifier leaves the list untouched.
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
        // A toast appears only when the helper maps the code to a non-empty message.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
