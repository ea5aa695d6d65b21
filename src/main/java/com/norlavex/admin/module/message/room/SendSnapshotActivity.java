/*
 * Builds a priced snapshot for one product and posts it to a message channel through the server.
 * The launching intent must carry both a channel id and a product; without either, the screen
 * closes at once. The form can be filled from an existing snapshot picked in SnapshotActivity,
 * which comes back through onActivityResult into prepopulate. send checks the required fields and
 * posts the form under the identifier "API_send_snapshot". On success the screen shows a toast,
 * returns RESULT_OK and closes; on failure it shows the translated error message.
 */
package com.norlavex.admin.module.message.room;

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

public class SendSnapshotActivity extends Activity implements JHttpRequestInterface {

    /**
     * Intent extra key for the target channel id; onCreate requires it together with
     * EXTRA_PRODUCT.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    public static final String EXTRA_PRODUCT = "product";

    /**
     * Request code for the snapshot picker; onActivityResult reacts only to this code.
     */
    public static final int INTENT_PICK_SNAPSHOT = 1001;

    /**
     * Stays -1 until onCreate reads it from the intent; sent as "channel" in send.
     */
    private int channelID = -1;

    private ProductBasicEntity product;

    private ImageButton btnReturn;

    private JNaviButton btnImport;

    private TextView tvExpire;
    private Spinner spCurrency;
    private Spinner spUnit;
    private EditText etPrice;
    private EditText etPriceRemarks;
    private EditText etScaleMin;
    private EditText etScaleMax;
    private EditText etRemarks;
    private Button btnSubmit;

    /**
     * Filled from R.array.response_create_units; prepopulate uses an entry's index here as the
     * spUnit position, so both must list the same entries in the same order.
     */
    private List<String> units;
    /**
     * Loaded from PublicDbHandler.loadRateList and used as the currency adapter's data, so indexes
     * here are spinner positions. If it is empty, spCurrency has no selected item and send
     * refuses.
     */
    private List<String> currencies;

    private TextView tvProduct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; otherwise finish() runs without setContentView, and no views
        // or listeners are created.
        if (getIntent().hasExtra(EXTRA_PRODUCT) && getIntent().hasExtra(EXTRA_CHANNEL_ID)) {
            channelID = getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1);
            product = (ProductBasicEntity)getIntent().getSerializableExtra(EXTRA_PRODUCT);
            setContentView(R.layout.ac_message_room_snapshot);
            // Views must be looked up before setSpinner, which attaches the adapter to spCurrency.
            initiateViewComponents();
            setSpinner();
        }
        else {
            finish();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton)findViewById(R.id.room_snapshot_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnImport = (JNaviButton)findViewById(R.id.room_snapshot_import);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendSnapshotActivity.this, SnapshotActivity.class);
                // The picker receives the product id under the literal key "product_id".
                intent.putExtra("product_id", product.id);
                startActivityForResult(intent, INTENT_PICK_SNAPSHOT);
            }
        });

        tvProduct = (TextView)findViewById(R.id.room_snapshot_product);
        tvProduct.setText(product.name);

        tvExpire = (TextView)findViewById(R.id.room_snapshot_expire);
        tvExpire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickExpire();
            }
        });

        spCurrency = (Spinner)findViewById(R.id.room_snapshot_currency);
        spUnit = (Spinner)findViewById(R.id.room_snapshot_unit);

        etPrice = (EditText)findViewById(R.id.room_snapshot_price);
        etScaleMin = (EditText)findViewById(R.id.room_snapshot_scale_min);
        etScaleMax = (EditText)findViewById(R.id.room_snapshot_scale_max);
        etPriceRemarks = (EditText)findViewById(R.id.room_snapshot_price_remarks);
        etRemarks = (EditText)findViewById(R.id.room_snapshot_remarks);

        btnSubmit = (Button)findViewById(R.id.room_snapshot_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void setSpinner() {
        units = new ArrayList<>();
        String[] unitArray = getResources().getStringArray(R.array.response_create_units);
        for (int i = 0; i < unitArray.length; i++) {
            units.add(unitArray[i]);
        }

        PublicDbHandler db = new PublicDbHandler();
        currencies = db.loadRateList(this);

        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, currencies);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spAdapter);
    }

    /**
     * Opens a date dialog preset to today and writes the chosen date into tvExpire as year-MM-dd.
     * The month from the dialog is zero-based, so it is incremented first. For example, month
     * index 2 becomes 3 and is padded to "03", and day 5 becomes "05". send then only checks that
     * this text is not empty.
     */
    private void pickExpire() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String tempMonth;
                        if (monthOfYear + 1 > 9) {
                            tempMonth = "" + (monthOfYear + 1);
                        }
                        else {
                            tempMonth = "0" + (monthOfYear + 1);
                        }

                        String tempDay = dayOfMonth > 9 ? ("" + dayOfMonth) : ("0" + dayOfMonth);
                        tvExpire.setText(year + "-" + tempMonth + "-" + tempDay);
                    }
                },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
    }

    /**
     * Copies price, group-size range and remarks from a picked snapshot into the form. Unit and
     * currency change only when the snapshot's value exists in the matching list; otherwise the
     * current selection stays. The expiry is not touched, so it must still be picked by hand.
     */
    private void prepopulate(SnapshotBasicEntity snapshot) {
        if (units.indexOf(snapshot.price.unit) >= 0) {
            spUnit.setSelection(units.indexOf(snapshot.price.unit));
        }

        if (currencies.indexOf(snapshot.price.currency) >= 0) {
            spCurrency.setSelection(currencies.indexOf(snapshot.price.currency));
        }

        etPrice.setText(snapshot.price.price);
        // String concatenation turns the numeric counts into text for the EditText.
        etScaleMin.setText("" + snapshot.price.min_num_people);
        etScaleMax.setText("" + snapshot.price.max_num_people);
        etPriceRemarks.setText(snapshot.price.remarks);

        etRemarks.setText(snapshot.remarks);
    }

    /**
     * Validates expiry, then price, then currency, and shows the toast for the first check that
     * fails only. The scale and remark fields are optional and are sent as typed, even when empty.
     */
    private void send() {
        String expire = tvExpire.getText().toString();
        String price = etPrice.getText().toString();

        if (expire.length() == 0) {
            JToast.customize(this, getString(R.string.response_create_invalid_expire), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (price.length() == 0) {
            JToast.customize(this, getString(R.string.response_create_invalid_price), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (spCurrency.getSelectedItem() == null) {
            JToast.customize(this, getString(R.string.response_create_invalid_currency), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else {
            HashMap<String, Object> data = new HashMap<>();
            data.put("channel", channelID);
            data.put("product", product.id);
            data.put("expiry", expire);
            // getSelectedItem() returns null when a spinner has no items: the unit spinner always
            // holds its entries, and an empty currency list is refused above.
            data.put("unit", spUnit.getSelectedItem().toString());
            data.put("currency", spCurrency.getSelectedItem().toString());
            data.put("price", price);
            data.put("min_num_people", etScaleMin.getText().toString());
            data.put("max_num_people", etScaleMax.getText().toString());
            data.put("price_remarks", etPriceRemarks.getText().toString());
            data.put("remarks", etRemarks.getText().toString());

            // The identifier "API_send_snapshot" is how onJHttpRequestSuccess recognises this
            // response.
            String url = HttpRequestHelper.genURL(this, R.string.api_message_snapshot);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
            JHttpPostRequest request = new JHttpPostRequest
                    (this, this, "API_send_snapshot", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    /**
     * Cancelled picks, other request codes and results without data leave the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_PICK_SNAPSHOT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The picked snapshot is read from the extra key "snapshot".
                SnapshotBasicEntity snapshot = (SnapshotBasicEntity)data.getSerializableExtra("snapshot");
                prepopulate(snapshot);
            }
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case "API_send_snapshot":
                JToast.customize(this, getString(R.string.message_snapshot_success), R.mipmap.icon_toast, JToast.DFT_SHORT);

                // The launching intent is returned as the result data with RESULT_OK, so the
                // caller learns the snapshot was sent.
                Intent intent = getIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message means nothing is shown for this failure.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

}
