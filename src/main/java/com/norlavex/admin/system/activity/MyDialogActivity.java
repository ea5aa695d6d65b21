/*
 * Acts as a dialog styled as an activity, with three layouts chosen by the mode extra: info shows
 * title and description only, confirm adds yes/no buttons, and edit shows an input field with the
 * buttons. Optional extras set the title, description, starting input, input hint and button
 * labels. A button press writes its outcome, and in edit mode the typed text, into the launching
 * intent, returns it as the result, then closes. Taps on the dialog body are swallowed. A missing
 * or unknown mode closes the dialog without setting a result.
 */
package com.norlavex.admin.system.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;

public class MyDialogActivity extends Activity implements View.OnClickListener {

    private String TAG = "KK_Share";

    /**
     * Request keys read from the launching intent.
     */
    public static final String DIALOG_MODE = "dialog_mode";
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String DIALOG_DESC = "dialog_desc";
    public static final String DIALOG_INPUT = "dialog_input";
    public static final String DIALOG_INPUT_HINT = "dialog_input_hint";
    public static final String DIALOG_BTN_Y = "dialog_btn_y";
    public static final String DIALOG_BTN_N = "dialog_btn_n";

    /**
     * Accepted values for the mode extra; any other value closes the dialog.
     */
    public static final String DIALOG_MODE_INFO = "dialog_mode_info";
    public static final String DIALOG_MODE_EDIT_SINGLE = "dialog_mode_input";
    public static final String DIALOG_MODE_CONFIRM = "dialog_mode_confirm";

    /**
     * Result keys and values the caller reads back from the returned intent.
     */
    public static final String DIALOG_RESULT_BTN = "dialog_result_btn";
    public static final String DIALOG_RESULT_BTN_Y = "dialog_result_btn_y";
    public static final String DIALOG_RESULT_BTN_N = "dialog_result_btn_n";
    public static final String DIALOG_RESULT_INPUT = "dialog_result_input";

    private LinearLayout panelContainer;
    private TextView tvTitle;
    private TextView tvDesc;
    private EditText etInput;
    private Button btnYes;
    private Button btnNo;

    /**
     * Stays at info mode until the intent supplies one; onClick checks it to decide whether input
     * is required.
     */
    private String mode = DIALOG_MODE_INFO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.system_activity_dialog);
        initiateViewComponents();
        fillDataIntoViews();
    }

    private void initiateViewComponents() {
        panelContainer = (LinearLayout) findViewById(R.id.system_dialog_container);
        // The container gets the click listener only so its taps are consumed and ignored in
        // onClick.
        panelContainer.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.system_dialog_title);
        tvDesc = (TextView) findViewById(R.id.system_dialog_desc);
        etInput = (EditText) findViewById(R.id.system_dialog_input);
        btnYes = (Button) findViewById(R.id.system_dialog_btn_yes);
        btnYes.setOnClickListener(this);
        btnNo = (Button) findViewById(R.id.system_dialog_btn_no);
        btnNo.setOnClickListener(this);
    }

    private void fillDataIntoViews() {
        if (!getIntent().hasExtra(DIALOG_MODE)) {
            finish();
        } else {
            mode = getIntent().getStringExtra(DIALOG_MODE);
            // Each optional extra overrides the layout's default only when present, so callers can
            // omit any of them.
            if (getIntent().hasExtra(DIALOG_TITLE))
                tvTitle.setText(getIntent().getStringExtra(DIALOG_TITLE));
            if (getIntent().hasExtra(DIALOG_DESC))
                tvDesc.setText(getIntent().getStringExtra(DIALOG_DESC));
            if (getIntent().hasExtra(DIALOG_INPUT))
                etInput.setText(getIntent().getStringExtra(DIALOG_INPUT));
            if (getIntent().hasExtra(DIALOG_INPUT_HINT))
                etInput.setHint(getIntent().getStringExtra(DIALOG_INPUT_HINT));
            if (getIntent().hasExtra(DIALOG_BTN_Y))
                btnYes.setText(getIntent().getStringExtra(DIALOG_BTN_Y));
            if (getIntent().hasExtra(DIALOG_BTN_N))
                btnNo.setText(getIntent().getStringExtra(DIALOG_BTN_N));

            // Hiding views here happens after the texts are set, so text given for a hidden view
            // is kept but never shown.
            switch (mode) {
                case DIALOG_MODE_INFO:
                    etInput.setVisibility(View.GONE);
                    btnYes.setVisibility(View.GONE);
                    btnNo.setVisibility(View.GONE);
                    break;
                case DIALOG_MODE_CONFIRM:
                    etInput.setVisibility(View.GONE);
                    break;
                case DIALOG_MODE_EDIT_SINGLE:
                    tvDesc.setVisibility(View.GONE);
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The result reuses the launching intent, so the caller gets back its own request extras
        // together with the result keys.
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.system_dialog_container:
                // taps on the dialog body must not close it
                break;
            case R.id.system_dialog_btn_yes:
                intent.putExtra(DIALOG_RESULT_BTN, DIALOG_RESULT_BTN_Y);
                if (mode.equals(DIALOG_MODE_EDIT_SINGLE)) {
                    // An empty input shows a toast and leaves the dialog open with no result set,
                    // so the user has to type something or press no.
                    if (etInput.getText().length() == 0) {
                        JToast.customize(this, getString(R.string.common_dialog_input_empty),
                                R.mipmap.icon_toast, JToast.DFT_SHORT);
                        break;
                    }
                    intent.putExtra(DIALOG_RESULT_INPUT, etInput.getText().toString());
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.system_dialog_btn_no:
                // The no button never returns input, even in edit mode.
                intent.putExtra(DIALOG_RESULT_BTN, DIALOG_RESULT_BTN_N);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                finish();
                break;
        }
    }
}
