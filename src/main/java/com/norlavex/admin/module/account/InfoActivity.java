/*
 * Edits the account's nickname, email and gender. The fields start from TTAdminAccount, and the
 * nickname falls back to the login username. The two gender icons act as toggles over one shared
 * gender string. Save posts the values under "API_update_info". Only on success are they written
 * back to TTAdminAccount and RESULT_OK set, which lets AccountFragment refresh its labels. A
 * failed save shows a translated error and keeps the screen open with the user's input.
 */
package com.norlavex.admin.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;

public class InfoActivity extends Activity implements JHttpRequestInterface{

    private TTAdminAccount account;

    private ImageButton btnReturn;
    private ImageButton btnSave;
    private EditText etNickname;
    private EditText etEmail;
    private ImageView ivGenderM;
    private ImageView ivGenderF;
    /**
     * Starts as the stored gender; the toggles set it to "M", "F" or "". Both toggle listeners and
     * update read it.
     */
    private String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAdminAccount.getInstance(this);

        setContentView(R.layout.ac_account_info);
        initiateViewComponents();

    }

    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.account_info_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.finish();
            }
        });
        btnSave = (ImageButton) findViewById(R.id.account_info_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        etNickname = (EditText) findViewById(R.id.account_info_nickname);
        etNickname.setText(account.getNickname().length() > 0 ? account.getNickname() :
                account.getAuthInfo().first);
        etEmail = (EditText) findViewById(R.id.account_info_email);
        // Email is the second element of the contact pair; the first element is the mobile that
        // SMSVerifyActivity uses.
        etEmail.setText(account.getContactInfo().second);

        gender = account.getGender();

        ivGenderM = (ImageView) findViewById(R.id.account_info_gender_m);
        ivGenderM.setImageResource(gender.equals("M") ?
                R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
        // This listener refers to ivGenderF, which is assigned a few lines below. That works
        // because clicks only arrive after initiateViewComponents has returned.
        ivGenderM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected icon clears the choice; tapping the other one switches to
                // it. Example: with gender "F", a tap on M gives "M", and the refresh below turns
                // M on and F off. Both icons are redrawn because one string backs both.
                gender = gender.equals("M") ? "" : "M";
                ivGenderM.setImageResource(gender.equals("M") ?
                        R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource(gender.equals("F") ?
                        R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
            }
        });
        ivGenderF = (ImageView) findViewById(R.id.account_info_gender_f);
        ivGenderF.setImageResource(gender.equals("F") ?
                R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
        ivGenderF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the male toggle: "F" becomes "", and anything else becomes "F".
                gender = gender.equals("F") ? "" : "F";
                ivGenderM.setImageResource(gender.equals("M") ?
                        R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource(gender.equals("F") ?
                        R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
            }
        });
    }

    /**
     * Sends the trimmed inputs as they are; empty values are not checked here.
     */
    private void update(){
        String nickname = etNickname.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        HashMap<String, Object> data = new HashMap<>();
        data.put("nickname", nickname);
        data.put("gender", gender);
        data.put("email", email);

        String url = HttpRequestHelper.genURL(this, R.string.api_account_update);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_update_info", url, params,
                getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());

    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_update_info":
                // Stores what the fields hold now, trimmed the same way as in update().
                String nickname = etNickname.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                Pair<String, String> contact = account.getContactInfo();
                account.setNickname(nickname);
                // Keeps the stored mobile (first) and replaces only the email.
                account.setContactInfo(new Pair<>(contact.first, email));
                account.setGender(gender);

                // Message
                String message = getString(R.string.msg_api_account_info_0);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);

                Intent intent = new Intent();
                // AccountFragment checks for RESULT_OK before refilling; the empty intent carries
                // no data.
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // Handles every identifier the same way; an empty translation shows no toast.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
