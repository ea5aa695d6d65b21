package com.norlavex.admin.module.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norlavex.admin.R;
import com.norlavex.admin.module.account.LoginActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;

/**
 * Splash screen that chooses the first real screen after a fixed delay, and removes itself from
 * the back stack.
 */
public class LaunchActivity extends Activity {

    private TTAdminAccount account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAdminAccount.getInstance(LaunchActivity.this);

        setContentView(R.layout.ac_main_launch);

        // show launch view for 2 secs, then go to main page if logged in, otherwise to login
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Back during the splash finishes this screen, and then nothing follows it.
                if (isFinishing()) return;
                // Both a positive account ID and a non-empty token are needed to skip login;
                // either one alone sends the user to LoginActivity.
                Intent intent = new Intent(LaunchActivity.this, account.getID() > 0 && account.getToken().length() > 0 ? MainActivity.class : LoginActivity.class);
                startActivity(intent);
                // Finishing here means Back from the next screen leaves the app instead of
                // returning to the splash.
                finish();
            }
        }, 2000);
    }

}
