/*
 * Screen that only shows the order layout; no data or input handling is set up here.
 */
package com.norlavex.admin.module.message.room;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norlavex.admin.R;

public class OrderListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_message_room_order);

    }
}
