/*
 * Runs a password change confirmed by an SMS code, in one of two modes chosen by an intent extra.
 * PASSWORD_RESET takes the mobile from the stored contact pair and hides the country and phone
 * inputs. PASSWORD_FORGET builds the mobile from a country spinner and a typed number. Sending a
 * code posts "API_sms_send" and starts a 30-second cooldown, tracked in sendStatus and shown on
 * the send label; presses during the cooldown only show a toast. Verifying posts the mobile, code
 * and new password as "API_sms_password". On success, reset mode also saves the new password with
 * the stored username, and the screen closes. onDestroy cancels the countdown.
 */
package com.norlavex.admin.module.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SMSVerifyActivity extends Activity implements JHttpRequestInterface{

    /**
     * Intent extra key; its value must be a MODE, which onCreate reads back with
     * getSerializableExtra.
     */
    public static final String EXTRA_TARGET = "sms_target";
    public enum MODE{
        PASSWORD_RESET,     // Uses the stored phone number
        PASSWORD_FORGET     // Asks for the phone number
    }
    /**
     * onCreate overwrites this default whenever the extra is present.
     */
    private MODE target = MODE.PASSWORD_RESET;
    private TTAdminAccount account;
    // Send status
    private String sendStatus = "Ready";
    /**
     * The most recently started countdown; it stays null until the first send and is cancelled in
     * onDestroy.
     */
    private CountDownTimer timer;

    private ImageButton btnReturn;
    private TextView tvTitle;
    private LinearLayout panelCountry;
    private Spinner spCountry;
    private LinearLayout panelPhone;
    private EditText etPhone;
    private EditText etCode;
    private EditText etPassword;
    private TextView tvSendSMS;
    private Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the activity finishes before inflating, so no views are ever bound.
        if(!getIntent().hasExtra(EXTRA_TARGET)){
            finish();
            return;
        }
        target = (MODE) getIntent().getSerializableExtra(EXTRA_TARGET);
        account = TTAdminAccount.getInstance(this);

        setContentView(R.layout.ac_account_sms);
        initiateViewComponents();

        // Reset mode hides both phone inputs because the mobile comes from storage; forget mode
        // keeps them visible. Both modes use the same submit label.
        if(target == MODE.PASSWORD_RESET){
            panelCountry.setVisibility(View.GONE);
            panelPhone.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.account_sms_reset));
            btnVerify.setText(getString(R.string.account_sms_submit_password));
        }
        else if(target == MODE.PASSWORD_FORGET){
            tvTitle.setText(getString(R.string.account_sms_forget));
            btnVerify.setText(getString(R.string.account_sms_submit_password));
        }

    }

    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.account_sms_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SMSVerifyActivity.this.finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.account_sms_title);

        panelCountry = (LinearLayout) findViewById(R.id.account_sms_country_panel);
        spCountry = (Spinner) findViewById(R.id.account_sms_country);
        panelPhone = (LinearLayout) findViewById(R.id.account_sms_number_panel);
        etPhone = (EditText) findViewById(R.id.account_sms_number);

        etCode = (EditText) findViewById(R.id.account_sms_code);
        etPassword = (EditText) findViewById(R.id.account_sms_password);

        tvSendSMS = (TextView) findViewById(R.id.account_sms_send);
        tvSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSMSCode();
            }
        });

        btnVerify = (Button) findViewById(R.id.account_sms_verify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifySMSForPassword();
            }
        });
    }

    /**
     * Builds the mobile first. During the cooldown it only shows a toast; otherwise it posts the
     * request and starts the countdown.
     */
    public void requestSMSCode(){
        String mobile = "";

        // Check phone number
        if(target == MODE.PASSWORD_FORGET) {
            String phone = etPhone.getText().toString().trim();
            // Takes the text after the '+' in the spinner item. Example: "Example +44" splits into
            // ["Example ", "44"], giving "44"; with a phone of "12345", mobile becomes "44-12345".
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];
            // The empty-phone check runs before the cooldown check, so this toast appears even
            // while cooling down.
            if(phone.length() == 0){
                String message = getString(R.string.account_sms_number);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                return;
            }
            mobile = country + "-" + phone;
        }
        else if(target == MODE.PASSWORD_RESET){
            mobile = account.getContactInfo().first;
        }

        // Send SMS
        if(sendStatus.equals("Cooling")){
            String message = getString(R.string.account_sms_cooling);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else{
            // The status flips before the request, so the 30-second cooldown runs whether the
            // request succeeds or fails.
            sendStatus = "Cooling";

            // Send request
            HashMap<String, Object> data = new HashMap<>();
            data.put("mobile", mobile);

            String url = HttpRequestHelper.genURL(this, R.string.api_account_profile_pwd_sms);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sms_send", url, params,
                    getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());

            // Set up Timer
            timer = new CountDownTimer(1000 * 30, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvSendSMS.setText(getString(R.string.account_sms_wait, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    tvSendSMS.setText(getString(R.string.account_sms_resend));
                    // Sending becomes possible again only here.
                    sendStatus = "Ready";
                }
            }.start();

        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onTick and onFinish from writing to the label after the activity is
        // gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * Derives the mobile by the same rules as requestSMSCode, but the cooldown does not apply
     * here.
     */
    private void verifySMSForPassword(){
        String mobile = "";
        if(target == MODE.PASSWORD_RESET){
            Pair<String, String> contact = account.getContactInfo();
            mobile = contact.first;
        }
        else if(target == MODE.PASSWORD_FORGET){
            String phone = etPhone.getText().toString().trim();
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];
            if(phone.length() == 0){
                String message = getString(R.string.account_sms_number);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                return;
            }
            mobile = country + "-" + phone;
        }

        String code = etCode.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();

        // Checks the code first and then the password, so at most one toast appears per press;
        // both must be non-empty before anything is sent.
        if(code.length() == 0){
            String message = getString(R.string.account_sms_code);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if(pwd.length() == 0){
            String message = getString(R.string.account_sms_password);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else {
            // Send request
            HashMap<String, Object> data = new HashMap<>();
            data.put("mobile", mobile);
            data.put("code", code);
            data.put("pwd", pwd);
            String url = HttpRequestHelper.genURL(this, R.string.api_account_profile_pwd_reset);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sms_password", url, params,
                    getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_sms_send":
                String message = getString(R.string.account_sms_sent);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
            case "API_sms_password":
                // Forget mode shows this message and leaves the stored credentials unchanged.
                String msg = getString(R.string.msg_api_account_sms_verify_0_forget);
                if(target == MODE.PASSWORD_RESET){
                    // Reset password
                    String username = account.getAuthInfo().first;
                    String password = etPassword.getText().toString().trim();
                    // Reset mode keeps the stored username and saves the new password, trimmed as
                    // it was sent, so the fields the login screen prefills match it.
                    account.setAuthInfo(new Pair<>(username, password));
                    msg = getString(R.string.msg_api_account_sms_verify_0_reset);
                }
                JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
                // Closes after success in either mode; success of "API_sms_send" only shows a
                // toast and keeps the screen open.
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // Handles both identifiers the same way, and an empty translation shows nothing. After a
        // failed send the cooldown keeps running.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
