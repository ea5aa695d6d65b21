/*
 * Shows the text passed in the intent inside a scrollable panel, and closes when the user touches
 * outside that panel. With no text extra it closes at once.
 */
package com.norlavex.admin.system.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavex.admin.R;

public class ModalTextActivity extends Activity {

    private ScrollView panelContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_modal_text);
        if (!getIntent().hasExtra("display_text")) {
            finish();
        } else {
            panelContent = (ScrollView) findViewById(R.id.system_modal_text_panel);
            // consume taps on the panel so that only taps outside it close the activity
            panelContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            TextView content = (TextView) findViewById(R.id.system_modal_text_content);
            String text = getIntent().getStringExtra("display_text");
            content.setText(text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
