/*
 * Creates an order in a channel. The user picks a product, then one of that product's snapshots,
 * then a customer, departure and return dates, a bound direction, a price and a currency. The
 * intent must carry a channel id; without it the screen closes. At start it loads currencies from
 * the local database and requests the channel's info. The response's users fill a name-to-id map
 * behind the customer spinner. Picking a new product clears the chosen snapshot, and submit
 * validates the fields in order before posting "API_order_create". Success shows a toast and
 * closes.
 */
package com.norlavex.admin.module.order.create;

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
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateOrderActivity extends Activity implements JHttpRequestInterface {

    public static final String EXTRA_CHANNEL_ID = "channel_id";

    /**
     * Two request codes let onActivityResult tell the product pick from the snapshot pick.
     */
    public static final int INTENT_PICK_PRODUCT = 1001;
    public static final int INTENT_PICK_SNAPSHOT = 1002;

    /**
     * Signed-in account; its id is left out of the customer list.
     */
    private TTAdminAccount account;

    /**
     * Set to -1 in the constructor and replaced from the intent; sent as "channel" in both
     * requests.
     */
    private int channelID;

    private ImageButton btnReturn;
    private JNaviButton btnProduct;
    private JNaviButton btnSnapshot;

    private JNaviButton btnUser;
    private Spinner spUser;

    private TextView tvDeparture;
    private TextView tvReturn;
    private Spinner spBound;

    private EditText etPrice;
    private Spinner spCurrency;

    private Button btnSubmit;

    /**
     * Replaced by the pick results. onActivityResult also sets snapshot to a new empty entity
     * whenever a new product is picked.
     */
    private ProductBasicEntity product;
    private SnapshotBasicEntity snapshot;

    /**
     * Maps display name to user id. Because it is keyed by name, users sharing a display name
     * collapse into one entry, and the later one wins. The spinner order follows HashMap key
     * order, not the server's order.
     */
    private Map<String, Integer> users;
    private List<String> currencies;

    /**
     * Creates non-null defaults so that listeners and submit can read product.id, snapshot.id and
     * users.size() before anything is picked or loaded.
     */
    public CreateOrderActivity() {
        channelID = -1;
        product = new ProductBasicEntity();
        snapshot = new SnapshotBasicEntity();
        currencies = new ArrayList<>();
        users = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the channel extra, nothing is inflated or requested.
        if (!getIntent().hasExtra(EXTRA_CHANNEL_ID)) {
            finish();
        }
        else {
            channelID = getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1);
            account = TTAdminAccount.getInstance(this);

            // Views must exist before setCurrencySpinner uses spCurrency and before the
            // channel-info response reaches setUserSpinner.
            setContentView(R.layout.ac_order_create);
            initiateViewComponents();

            setCurrencySpinner();
            fetchChannelUsers();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton)findViewById(R.id.order_create_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnProduct = (JNaviButton)findViewById(R.id.order_create_product);
        btnProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateOrderActivity.this, PickProductActivity.class);
                startActivityForResult(intent, INTENT_PICK_PRODUCT);
            }
        });

        btnSnapshot = (JNaviButton)findViewById(R.id.order_create_snapshot);
        btnSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots are requested by product id, so the picker opens only when product.id
                // is not negative; otherwise a toast asks for a product first.
                if (product.id < 0) {
                    JToast.customize(CreateOrderActivity.this, getString(R.string.order_create_snapshot_n),
                            R.mipmap.icon_toast, JToast.DFT_SHORT);
                }
                else {
                    Intent intent = new Intent(CreateOrderActivity.this, SnapshotActivity.class);
                    intent.putExtra(SnapshotActivity.EXTRA_PRODUCT_ID, product.id);
                    startActivityForResult(intent, INTENT_PICK_SNAPSHOT);
                }
            }
        });

        btnUser = (JNaviButton)findViewById(R.id.order_create_user_load);
        btnUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads only while the map is empty, so after a failed or empty load a tap
                // retries, while after a successful load it does nothing.
                if (users.size() == 0) {
                    fetchChannelUsers();
                }
            }
        });
        spUser = (Spinner)findViewById(R.id.order_create_user);

        spBound = (Spinner)findViewById(R.id.order_create_bound);
        tvDeparture = (TextView)findViewById(R.id.order_create_departure);
        tvReturn = (TextView)findViewById(R.id.order_create_return_dt);
        tvDeparture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDepartureDate();
            }
        });
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickReturnDate();
            }
        });

        etPrice = (EditText)findViewById(R.id.order_create_price);
        spCurrency = (Spinner)findViewById(R.id.order_create_currency);

        btnSubmit = (Button)findViewById(R.id.order_create_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void setCurrencySpinner() {
        PublicDbHandler db = new PublicDbHandler();
        currencies = db.loadRateList(this);

        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, currencies);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spAdapter);
    }

    /**
     * Rebuilds the spinner from the map's names and hides it (GONE) when there are none. The
     * chosen name is later mapped back to an id in submit.
     */
    private void setUserSpinner() {
        List<String> names = new ArrayList<>(users.keySet());
        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUser.setAdapter(spAdapter);
        spUser.setVisibility(users.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts the channel id; the answer is handled under "API_channel_info" in
     * onJHttpRequestSuccess, and a failure under onJHttpRequestFailed.
     */
    private void fetchChannelUsers() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("channel", channelID);

        String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_info);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest
                (this, this, "API_channel_info", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * Date dialog preset to today; writes year-MM-dd into tvDeparture, adding one to the
     * zero-based month and zero-padding month and day (month index 0 and day 9 give "01" and
     * "09").
     */
    private void pickDepartureDate() {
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
                        tvDeparture.setText(year + "-" + tempMonth + "-" + tempDay);
                    }
                },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
    }

    /**
     * Same formatting as pickDepartureDate, but writes into tvReturn. The two dates are not
     * compared with each other here.
     */
    private void pickReturnDate() {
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
                        tvReturn.setText(year + "-" + tempMonth + "-" + tempDay);
                    }
                },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
    }

    /**
     * Checks product, snapshot, customers, departure, return and price in that order, and shows
     * the toast for the first missing one only. The product and snapshot checks reject ids of zero
     * or less.
     */
    private void submit() {
        if (product.id <= 0) {
            JToast.customize(this, getString(R.string.order_create_product_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (snapshot.id <= 0) {
            JToast.customize(this, getString(R.string.order_create_snapshot_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (users.size() <= 0) {
            JToast.customize(this, getString(R.string.order_create_user_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (tvDeparture.length() == 0) {
            JToast.customize(this, getString(R.string.order_create_departure_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (tvReturn.length() == 0) {
            JToast.customize(this, getString(R.string.order_create_return_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (etPrice.length() == 0) {
            JToast.customize(this, getString(R.string.order_create_price_invalid), R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else  {
            HashMap<String, Object> data = new HashMap<>();
            // The selected spinner name is looked up in users to send the customer's id. users is
            // non-empty here, so the spinner has a selection.
            data.put("customer", users.get(spUser.getSelectedItem()));
            data.put("snapshot", snapshot.id);
            data.put("channel", channelID);
            data.put("departure_dt", tvDeparture.getText().toString());
            data.put("return_dt", tvReturn.getText().toString());
            // Spinner position 0 sends "inbound"; any other position sends "outbound".
            data.put("bound_type", spBound.getSelectedItemPosition() == 0 ? "inbound" : "outbound");
            data.put("currency", spCurrency.getSelectedItem());
            data.put("price_total", etPrice.getText().toString());

            String url = HttpRequestHelper.genURL(this, R.string.api_order_create);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
            JHttpPostRequest request = new JHttpPostRequest
                    (this, this, "API_order_create", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The picked product replaces the current one, and the button shows its name in
                // the primary text colour.
                product = (ProductBasicEntity)data.getSerializableExtra(PickProductActivity.RESULT_PRODUCT);
                btnProduct.setText(product.name);
                btnProduct.setTextColor(getResources().getColor(R.color.app_theme_text_pri));

                // A snapshot belongs to one product, so it is cleared and the button reverts to
                // its placeholder and secondary colour. submit then refuses until a new snapshot
                // is picked.
                snapshot = new SnapshotBasicEntity();
                btnSnapshot.setText(getString(R.string.order_create_snapshot));
                btnSnapshot.setTextColor(getResources().getColor(R.color.app_theme_text_sub));
            }
        }
        else if (requestCode == INTENT_PICK_SNAPSHOT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The button shows the picked snapshot's creation time as its label.
                snapshot = (SnapshotBasicEntity)data.getSerializableExtra(SnapshotActivity.RESULT_SNAPSHOT);
                btnSnapshot.setText(snapshot.create_dt);
                btnSnapshot.setTextColor(getResources().getColor(R.color.app_theme_text_pri));
            }
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case "API_channel_info":
                // Parses the response as a JSON object and reads its "users" array.
                JSimpleJSONArray usersArray = new JSimpleJSONObject(result.toString()).getJSONArray("users");
                for (int i = 0; i < usersArray.getSize(); i++) {
                    JSimpleJSONObject user = usersArray.getJSONObject(i);
                    // A missing id becomes -1, and an entry is skipped when its id is zero or less
                    // or equals the signed-in account's id. Names default to an empty string.
                    int id = user.getInteger("id", -1);
                    String name = user.getString("display_name", "");
                    if (id > 0 && id != account.getID()) {
                        users.put(name, id);
                    }
                }
                // The map is not cleared before parsing, so a repeated load only adds or
                // overwrites entries.
                setUserSpinner();
                break;
            // On success the screen closes without calling setResult.
            case "API_order_create":
                JToast.customize(this, getString(R.string.order_create_success), R.mipmap.icon_toast, JToast.DFT_SHORT);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // Both requests report failures here; an empty translated message shows nothing. After a
        // failed channel load, users stays empty, so the load button can retry.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

}
