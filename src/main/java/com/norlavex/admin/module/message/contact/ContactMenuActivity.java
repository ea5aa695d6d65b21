/*
 * Shows a full-screen menu that hands one choice back to the activity that started it: search,
 * create with a topic, or join with a code. The choice goes back as the integer extra menu_action
 * on the launching intent, plus create_cr_topic or join_cr_code, passed to setResult before
 * finish. Create and join each take two taps. The first tap reveals that option's input and hides
 * the other's. Only a tap made while the input holds non-empty text returns a result.
 */
package com.norlavex.admin.module.message.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norlavex.admin.R;

public class ContactMenuActivity extends Activity implements View.OnClickListener
{
    /**
     * These are the values the caller reads from the menu_action extra.
     */
    public static final int MENU_SEARCH = 1;
    public static final int MENU_CREATE_CR = 2;
    public static final int MENU_JOIN_CR = 3;

    private FrameLayout btnSearch, btnCreateCR, btnJoinCR;
    private FrameLayout containerCreateCR, containerJoinCR;
    private EditText etCreateCR, etJoinCR;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_message_contact_menu);
        // The window covers the screen, so any touch not consumed by a child reaches onTouchEvent.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        btnSearch = (FrameLayout) findViewById(R.id.contact_menu_search);
        btnCreateCR = (FrameLayout) findViewById(R.id.contact_menu_create_cr);
        btnJoinCR = (FrameLayout) findViewById(R.id.contact_menu_join_cr);

        containerCreateCR = (FrameLayout) findViewById(R.id.contact_menu_create_cr_container);
        containerJoinCR = (FrameLayout) findViewById(R.id.contact_menu_join_cr_container);

        etCreateCR = (EditText) findViewById(R.id.contact_menu_create_cr_topic);
        etJoinCR = (EditText) findViewById(R.id.contact_menu_join_cr_code);

        btnSearch.setOnClickListener(this);
        btnJoinCR.setOnClickListener(this);
        btnCreateCR.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED. Returning true
        // marks the touch as consumed.
        finish();

        return true;
    }

    @Override
    public void onClick(View v)
    {
        // The launching intent is reused as the result, so any extras the caller put in it come
        // back alongside the new ones.
        Intent intent = getIntent();
        switch (v.getId())
        {
            case R.id.contact_menu_search:
            {
                intent.putExtra("menu_action", MENU_SEARCH);
                setResult(RESULT_OK, intent);
                break;
            }
            case R.id.contact_menu_create_cr:
            {
                containerCreateCR.setVisibility(View.VISIBLE);
                containerJoinCR.setVisibility(View.GONE);

                // Example: a tap with an empty field only shows the input and returns, so the menu
                // stays open. Typing Team and tapping again returns MENU_CREATE_CR with topic
                // Team.
                if (etCreateCR.getText().toString().length() != 0)
                {
                    intent.putExtra("menu_action", MENU_CREATE_CR);
                    intent.putExtra("create_cr_topic", etCreateCR.getText().toString());
                    setResult(RESULT_OK, intent);
                    break;
                }
                // Returning here skips finish, so the menu stays open for input.
                return;
            }
            case R.id.contact_menu_join_cr:
            {
                containerCreateCR.setVisibility(View.GONE);
                containerJoinCR.setVisibility(View.VISIBLE);

                if (etJoinCR.getText().toString().length() != 0)
                {
                    intent.putExtra("menu_action", MENU_JOIN_CR);
                    intent.putExtra("join_cr_code", etJoinCR.getText().toString());
                    setResult(RESULT_OK, intent);
                    break;
                }
                return;
            }
        }

        finish();
    }
}
