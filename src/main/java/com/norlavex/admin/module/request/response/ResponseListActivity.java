/*
 * Shows the responses submitted for one request and lets the user start a new one. onCreate needs
 * the request id extra and otherwise finishes; it sets up the list with a ResponseListAdapter and
 * an empty-state hint, then posts "API_response_list" with that id. The add button starts product
 * picking with the same request id, and a RESULT_OK under INTENT_CREATE triggers a fresh fetch. A
 * successful reply is decoded into ResponseEntity objects and handed to the adapter in one update,
 * while a failure shows a translated toast.
 */
package com.norlavex.admin.module.request.response;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.request.ResponseEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to display submitted response
 */
public class ResponseListActivity extends Activity implements JHttpRequestInterface {

  // Input extras
  public static final String EXTRA_REQUEST_ID = "request_id";
  /**
   * Request code for the product-picking flow; only a RESULT_OK returned under this code refetches
   * the list.
   */
  public static final int INTENT_CREATE = 1001;
  // Params
  private int requestID = -1;

  // View components
  // - Navigation
  private ImageButton btnReturn;
  private ImageButton btnAdd;
  // - List
  private TextView tvEmptyHint;
  private ListView lvResponses;
  private ResponseListAdapter lvAdapterResponses;

  /** Lifecycle callback */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!getIntent().hasExtra(EXTRA_REQUEST_ID)) {
      finish();
    } else {
      requestID = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);
      // Layout
      setContentView(R.layout.ac_request_response);
      initiateViewComponents();
      // The fetch must come after initiateViewComponents, because its success callback updates the
      // adapter created there.
      fetchResponses();
    }
  }

  /**
   * Initiate all activity view components
   */
  private void initiateViewComponents() {
    // - Navigation
    btnReturn = (ImageButton) findViewById(R.id.request_response_return);
    btnReturn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    btnAdd = (ImageButton) findViewById(R.id.request_response_create);
    btnAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ResponseListActivity.this, PickProductActivity.class);
        intent.putExtra(PickProductActivity.EXTRA_REQUEST_ID, requestID);
        // Response creation continues from the picker, and the list refreshes when this flow
        // returns RESULT_OK.
        startActivityForResult(intent, INTENT_CREATE);
      }
    });
    // - List
    tvEmptyHint = (TextView) findViewById(R.id.request_response_empty_hint);
    lvResponses = (ListView) findViewById(R.id.request_response_list);
    lvAdapterResponses = new ResponseListAdapter(this);
    lvResponses.setAdapter(lvAdapterResponses);
    // The hint shows whenever the adapter reports zero items, including before the first fetch
    // completes.
    lvResponses.setEmptyView(tvEmptyHint);
  }

  /** Request functions */

  private void fetchResponses() {
    HashMap<String, Object> data = new HashMap<String, Object>();
    // The request body carries only the request id.
    data.put("request", requestID);
    String url = HttpRequestHelper.genURL(this, R.string.api_request_response_agent);
    Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
    JHttpPostRequest request =
        new JHttpPostRequest(this, this, "API_response_list", url, params,
            getString(R.string.msg_request));
    request.execute(TTApplication.getInstance());
  }

  /** Callback for intent */

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == INTENT_CREATE && resultCode == RESULT_OK) {
      // Reloads the whole list rather than inserting the new item.
      fetchResponses();
    }
  }

  /** Callback functions for http request */

  @Override
  public void onJHttpRequestSuccess(String id, Object resultObj) {
    switch (id) {
      case "API_response_list":
        List<ResponseEntity> responses = new ArrayList<ResponseEntity>();
        // The result text is parsed as a JSON array, and each element is decoded into a new
        // ResponseEntity in order, so an empty array leaves the list empty.
        JSimpleJSONArray responsesArray = new JSimpleJSONArray(resultObj.toString());
        for (int i = 0; i < responsesArray.getSize(); i++) {
          ResponseEntity response = new ResponseEntity();
          response.decode(responsesArray.getJSONObject(i));
          responses.add(response);
        }
        // Replaces the adapter's list wholesale and redraws it.
        lvAdapterResponses.update(responses);
        break;
    }
  }

  @Override
  public void onJHttpRequestFailed(String id, int resultCode) {
    String message = HttpRequestHelper.translateErrorCode(this, id, resultCode);
    // Display error message
    if (message.length() > 0) {
      JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
  }

}
