/*
 * Signs an agent in. Username and password are prefilled from stored credentials, saved again when
 * the user submits, and posted together with a device type and push token. A successful reply is
 * checked for a "type" of "agent". Any other type clears stored data and keeps the user here;
 * otherwise MainActivity opens and this screen finishes. The forget link opens SMSVerifyActivity
 * in PASSWORD_FORGET mode, which asks for a phone number.
 */
package com.norlavex.admin.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements JHttpRequestInterface{

    private TTAdminAccount account;

    private TextView tvForget;
    private Button btnLogin;
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAdminAccount.getInstance(this);

        setContentView(R.layout.ac_account_login);
        initiateViewComponents();

    }

    private void initiateViewComponents() {

        // Labels
        tvForget = (TextView) findViewById(R.id.account_login_forget);
        tvForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SMSVerifyActivity.class);
                intent.putExtra(SMSVerifyActivity.EXTRA_TARGET,
                        SMSVerifyActivity.MODE.PASSWORD_FORGET);
                startActivity(intent);
            }
        });

        etUsername = (EditText) findViewById(R.id.account_login_username);
        etPassword = (EditText) findViewById(R.id.account_login_password);
        // Both fields come from the stored auth pair.
        etUsername.setText(account.getAuthInfo().first);
        etPassword.setText(account.getAuthInfo().second);
        btnLogin = (Button) findViewById(R.id.account_login_submit);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login(){
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Blank or whitespace-only input stops here with a plain toast, and no request is sent.
        if(username.isEmpty() || password.isEmpty()){
            String message = getString(R.string.msg_input_empty);
            JToast.show(this, message, JToast.DFT_SHORT);
            return;
        }
        // Credentials are saved before the request. If the account type turns out wrong, the later
        // cleanToLogout is what removes them again.
        account.setAuthInfo(new Pair<>(username, password));

        HashMap<String, Object> data = new HashMap<>();
        data.put("username", username);
        data.put("pwd", password);
        // Each login sends device_type "a" and the token from getTokenXG.
        data.put("device_type", "a");
        data.put("device_token", account.getTokenXG());

        String url = HttpRequestHelper.genURL(this, R.string.api_account_login);
        // Login passes false to genParams, as the SMS requests do; logout and profile update pass
        // true.
        Map<String, String> params = HttpRequestHelper.genParams(this, data, false);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_login", url, params,
                getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());

    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_login":
                // Check type
                JSimpleJSONObject data = new JSimpleJSONObject(result.toString());
                // A missing type defaults to "", which fails the check the same way as any
                // non-agent type.
                String type = data.getString("type", "");
                if(!type.equals("agent")){
                    // Stored data is cleared even though the server accepted the credentials, and
                    // the user stays on this screen.
                    account.cleanToLogout();
                    String message = getString(R.string.account_login_type_invalid);
                    JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    return;
                }

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the login screen so back does not return to it.
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        String msg = HttpRequestHelper.translateErrorCode(this, identifier, code);
        // Failures here use JToast.JTYPE_1000 rather than DFT_SHORT; an empty translation shows
        // nothing.
        if (msg.length() > 0)
            JToast.customize(this, msg, R.mipmap.icon_toast, JToast.JTYPE_1000);
    }
}
