/*
 * Lets the user compose a price response to a request for one product and post it to the server.
 * onCreate needs both the request id and the serialized product extras, and otherwise finishes at
 * once; with them it inflates the form, wires the listeners and fills the currency spinner from
 * the local rate list. Import opens the snapshot screen, and the snapshot it returns pre-fills the
 * unit, currency, price, group-size and remark fields. Submit checks expiry, price and currency,
 * builds a form map and posts it under the id "API_response_create". Success returns RESULT_OK
 * with the launching intent, and failure shows a translated error toast.
 */
package com.norlavex.admin.module.request.response;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JNaviButton;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to submit request response
 */
@SuppressWarnings("ResourceType")
public class CreateResponseActivity extends Activity implements JHttpRequestInterface {

  // Input extras
  public static final String EXTRA_REQUEST_ID = "request_id";
  /**
   * Must hold a serializable ProductBasicEntity; its id goes to the snapshot picker and into the
   * request body, and its name goes into the header text.
   */
  public static final String EXTRA_PRODUCT = "product";
  /**
   * Request code for the snapshot picker; onActivityResult only acts on results that carry this
   * code.
   */
  public static final int INTENT_PICK_SNAPSHOT = 1001;
  // Params
  private int requestID = -1;

  // Request specs
  private ProductBasicEntity product;

  // View components
  // - Navigation
  private ImageButton btnReturn;
  /**
   * Opens the snapshot picker for the current product.
   */
  private JNaviButton btnImport;
  // - Product
  private TextView tvProduct;
  /**
   * Holds the chosen expiry date as yyyy-MM-dd text; while it is empty, submit refuses to send.
   */
  private TextView tvExpire;
  private Spinner spCurrency;
  private Spinner spUnit;
  private EditText etPrice;
  private EditText etScaleMin;
  private EditText etScaleMax;
  private EditText etPriceRemarks;
  private EditText etRemarks;
  private EditText etMessage;
  // - Submit
  private Button btnSubmit;

  /** Lifecycle callback */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both extras are needed before any view is built, because initiateViewComponents reads
    // product.name and the listeners read product.id; without them the activity closes without
    // setting a layout.
    if (!getIntent().hasExtra(EXTRA_PRODUCT) || !getIntent().hasExtra(EXTRA_REQUEST_ID)) {
      finish();
    } else {
      // The -1 default never applies here, since hasExtra has already confirmed that the key
      // exists.
      requestID = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);
      product = (ProductBasicEntity) getIntent().getSerializableExtra(EXTRA_PRODUCT);
      // Layout
      setContentView(R.layout.ac_request_response_create);
      initiateViewComponents();
      // Must run after initiateViewComponents, because it sets the adapter on the spCurrency view
      // found there.
      setSpinner();
    }
  }

  /**
   * Initiate all activity view components
   */
  private void initiateViewComponents() {
    // - Navigation
    btnReturn = (ImageButton) findViewById(R.id.response_create_return);
    btnReturn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CreateResponseActivity.this.finish();
      }
    });
    btnImport = (JNaviButton) findViewById(R.id.response_create_import);
    btnImport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(CreateResponseActivity.this, SnapshotActivity.class);
        intent.putExtra(SnapshotActivity.EXTRA_PRODUCT_ID, product.id);
        // The picked snapshot comes back through onActivityResult under INTENT_PICK_SNAPSHOT.
        startActivityForResult(intent, INTENT_PICK_SNAPSHOT);
      }
    });
    // - Content
    tvProduct = (TextView) findViewById(R.id.response_create_product);
    tvProduct.setText(product.name);
    tvExpire = (TextView) findViewById(R.id.response_create_expire);
    tvExpire.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickExpire();
      }
    });
    spCurrency = (Spinner) findViewById(R.id.response_create_currency);
    spUnit = (Spinner) findViewById(R.id.response_create_unit);
    etPrice = (EditText) findViewById(R.id.response_create_price);
    etScaleMin = (EditText) findViewById(R.id.response_create_scale_min);
    etScaleMax = (EditText) findViewById(R.id.response_create_scale_max);
    etPriceRemarks = (EditText) findViewById(R.id.response_create_price_remarks);
    etRemarks = (EditText) findViewById(R.id.response_create_remarks);
    etMessage = (EditText) findViewById(R.id.response_create_text);
    // - Submit
    btnSubmit = (Button) findViewById(R.id.response_create_submit);
    btnSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });
  }

  /**
   * Pair spinner
   */
  private List<String> units;
  /**
   * Loaded from the local rate table; the currency spinner's adapter wraps this same list, so an
   * index found here in prepopulate is also a spinner position.
   */
  private List<String> currencies;

  private void setSpinner() {
    // Unit
    units = new ArrayList<String>();
    // Unit names come from a string-array resource; prepopulate looks up a snapshot's unit by its
    // index in this list.
    String[] unitArray = getResources().getStringArray(R.array.response_create_units);
    for (int i = 0; i < unitArray.length; i++) {
      units.add(unitArray[i]);
    }
    // Currency
    PublicDbHandler db = new PublicDbHandler();
    currencies = db.loadRateList(this);
    ArrayAdapter<String> spAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currencies);
    spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spCurrency.setAdapter(spAdapter);
  }

  /**
   * Display expiry picker
   */
  private void pickExpire() {
    // The dialog opens on today's date, taken from the device's default calendar.
    Calendar c = Calendar.getInstance();
    DatePickerDialog dpd =
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String tempMonth = "";
            // DatePicker months are zero-based, so one is added before padding; for example,
            // monthOfYear 2 gives "03" and monthOfYear 10 gives "11".
            if (monthOfYear + 1 > 9) {
              tempMonth += (monthOfYear + 1);
            } else {
              tempMonth += ("0" + (monthOfYear + 1));
            }
            String tempDay = "";
            // Days below 10 are zero-padded, so day 5 becomes "05" and day 12 stays "12".
            if (dayOfMonth > 9) {
              tempDay += dayOfMonth;
            } else {
              tempDay += ("0" + dayOfMonth);
            }
            // This text is the value later sent as "expiry".
            tvExpire.setText(year + "-" + tempMonth + "-" + tempDay);

          }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    dpd.show();
  }

  /**
   * Prepopulate response with selected snapshot
   * 
   * @param
   *          snapshot
   */
  private void prepopulate(SnapshotBasicEntity snapshot) {
    // A unit or currency not found in its list (indexOf returns -1) leaves that spinner's current
    // selection unchanged.
    if (units.indexOf(snapshot.price.unit) >= 0) {
      spUnit.setSelection(units.indexOf(snapshot.price.unit));
    }
    if (currencies.indexOf(snapshot.price.currency) >= 0) {
      spCurrency.setSelection(currencies.indexOf(snapshot.price.currency));
    }
    etPrice.setText(snapshot.price.price);
    // The empty-string prefix turns the group-size values into text; the price and remark strings
    // are set as they are.
    etScaleMin.setText("" + snapshot.price.min_num_people);
    etScaleMax.setText("" + snapshot.price.max_num_people);
    etPriceRemarks.setText(snapshot.price.remarks);
    // Uses the snapshot-level remarks, which are separate from the price remarks set above.
    etRemarks.setText(snapshot.remarks);
  }

  /**
   * Response submission
   */
  private void submit() {
    String expire = tvExpire.getText().toString();
    String price = etPrice.getText().toString();
    // Expiry, price and a currency are required; the other fields may be sent empty.
    if (expire.length() == 0) {
      JToast.customize(this, getString(R.string.response_create_invalid_expire),
          R.mipmap.icon_toast, JToast.DFT_SHORT);
    } else if (price.length() == 0) {
      JToast.customize(this, getString(R.string.response_create_invalid_price),
          R.mipmap.icon_toast, JToast.DFT_SHORT);
    } else if (spCurrency.getSelectedItem() == null) {
      JToast.customize(this, getString(R.string.response_create_invalid_currency),
          R.mipmap.icon_toast, JToast.DFT_SHORT);
    } else {
      // Keys are the form field names the server receives; the group-size, remark and message
      // fields are sent as raw text and may be empty.
      HashMap<String, Object> data = new HashMap<String, Object>();
      data.put("request", requestID);
      data.put("response_txt", etMessage.getText().toString());
      data.put("product", product.id);
      data.put("expiry", expire);
      data.put("unit", spUnit.getSelectedItem().toString());
      data.put("currency", spCurrency.getSelectedItem().toString());
      data.put("price", price);
      data.put("min_num_people", etScaleMin.getText().toString());
      data.put("max_num_people", etScaleMax.getText().toString());
      data.put("price_remarks", etPriceRemarks.getText().toString());
      data.put("remarks", etRemarks.getText().toString());
      String url = HttpRequestHelper.genURL(this, R.string.api_request_response_create);
      // HttpRequestHelper turns the mixed-type map into the string parameters that the POST needs.
      Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
      // The id string comes back to onJHttpRequestSuccess or onJHttpRequestFailed, which dispatch
      // on it.
      JHttpPostRequest request =
          new JHttpPostRequest(this, this, "API_response_create", url, params,
              getString(R.string.msg_request));
      // This activity receives the callbacks, because it was passed as the listener above.
      request.execute(TTApplication.getInstance());
    }
  }

  /** Callback for intent */

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or empty pick leaves the form untouched.
    if (requestCode == INTENT_PICK_SNAPSHOT && resultCode == RESULT_OK && data != null) {
      SnapshotBasicEntity snapshot =
          (SnapshotBasicEntity) data.getSerializableExtra(SnapshotActivity.RESULT_SNAPSHOT);
      prepopulate(snapshot);
    }
  }

  /** Callback functions for http request */

  @Override
  public void onJHttpRequestSuccess(String id, Object resultObj) {
    // Only the create call is handled here; any other id is ignored.
    switch (id) {
      case "API_response_create":
        // Toast message
        JToast.customize(this, getString(R.string.response_create_success), R.mipmap.icon_toast,
            JToast.DFT_SHORT);
        // Return to response list to refresh
        Intent intent = getIntent();
        // RESULT_OK goes back to the screen that started this one, so it can refresh; the intent
        // returned is the one that launched this activity.
        setResult(RESULT_OK, intent);
        finish();
        break;
    }
  }

  @Override
  public void onJHttpRequestFailed(String id, int resultCode) {
    // An empty translation means no toast is shown.
    String message = HttpRequestHelper.translateErrorCode(this, id, resultCode);
    // Display error message
    if (message.length() > 0) {
      JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
  }

}
