/*
 * Full-screen menu over a room. Each menu button finishes with RESULT_OK and a "menu_action" code
 * that tells the caller what to do. A touch not taken by a button closes the menu without a
 * result. The launch intent's "channel_type" extra sets the label of the group-chat button and
 * whether that button first asks for a topic. The result reuses the launch intent, so the caller
 * gets its own extras back along with the action and any "create_cr_topic".
 */
package com.norlavex.admin.module.message.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlavex.admin.R;

public class RoomMenuActivity extends Activity implements View.OnClickListener  {

    /**
     * Values placed in the "menu_action" result extra.
     */
    public static final int MENU_SEND_PIC = 1;
    public static final int MENU_SEND_PRO = 2;
    public static final int MENU_CHECK_DEAL = 3;
    public static final int MENU_CREATE_ORDER = 4;
    public static final int MENU_CREATE_CR = 5;
    public static final int MENU_MORE_SETTING = 6;

    private FrameLayout btnMenuPic;
    private FrameLayout btnMenuPro;
    private FrameLayout btnMenuDeal;
    private FrameLayout btnMenuOrder;
    private FrameLayout btnMenuCR;
    private FrameLayout btnMenuSetting;
    private FrameLayout containerCreateCR;
    private EditText etCreateCR;

    private String channelType = "pr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_message_room_menu);
        // Stretches the window to full screen, so taps anywhere on screen land in this activity.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Replaces the "pr" default. The caller must supply this extra, since getStringExtra
        // yields null when it is absent and the equals calls below would then throw.
        channelType = getIntent().getStringExtra("channel_type");

        btnMenuPic = (FrameLayout) findViewById(R.id.message_room_menu_pic);
        btnMenuPro = (FrameLayout) findViewById(R.id.message_room_menu_pro);
        btnMenuDeal = (FrameLayout) findViewById(R.id.message_room_menu_deal);
        btnMenuOrder = (FrameLayout) findViewById(R.id.message_room_menu_order);
        btnMenuCR = (FrameLayout) findViewById(R.id.message_room_menu_cr);
        btnMenuSetting = (FrameLayout) findViewById(R.id.message_room_menu_setting);

        TextView temp = (TextView) btnMenuCR.findViewById(R.id.message_room_menu_cr_tv);
        temp.setText(channelType.equals("cr")? getString(R.string.message_room_menu_cr_cr) : getString(R.string.message_room_menu_pr_cr));

        containerCreateCR = (FrameLayout) findViewById(R.id.message_room_menu_cr_container);
        etCreateCR = (EditText) findViewById(R.id.message_room_menu_cr_topic);

        btnMenuPic.setOnClickListener(this);
        btnMenuPro.setOnClickListener(this);
        btnMenuDeal.setOnClickListener(this);
        btnMenuOrder.setOnClickListener(this);
        btnMenuCR.setOnClickListener(this);
        btnMenuSetting.setOnClickListener(this);
    }

    /**
     * Called only for touches that no child view consumed, so tapping outside the buttons
     * dismisses the menu with no result set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Reuses the launch intent as the result, so its extras, including "channel_type", travel
        // back with the action.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.message_room_menu_pic:
                intent.putExtra("menu_action", MENU_SEND_PIC);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.message_room_menu_pro:
                intent.putExtra("menu_action", MENU_SEND_PRO);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.message_room_menu_deal:
                intent.putExtra("menu_action", MENU_CHECK_DEAL);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.message_room_menu_order:
                intent.putExtra("menu_action", MENU_CREATE_ORDER);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.message_room_menu_cr:
                // For "pr" channels the first tap only shows the topic field, and the menu stays
                // open while that field is empty. A later tap with text returns the topic as
                // "create_cr_topic". Other channel types return MENU_CREATE_CR at once.
                if(channelType.equals("pr")) {
                    containerCreateCR.setVisibility(View.VISIBLE);
                    if (etCreateCR.getText().toString().length() == 0)break;
                    intent.putExtra("create_cr_topic",etCreateCR.getText().toString());
                }
                intent.putExtra("menu_action", MENU_CREATE_CR);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.message_room_menu_setting:
                intent.putExtra("menu_action", MENU_MORE_SETTING);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                finish();
                break;
        }
    }
}
