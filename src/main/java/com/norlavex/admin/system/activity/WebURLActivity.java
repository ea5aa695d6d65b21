/*
 * Opens a web page from the intent in an embedded WebView, with a title bar, return and refresh
 * buttons, and a progress bar. The page URL can carry user id and token query parameters when a
 * self_id extra is present. Page load progress flows from the chrome client into setValue, which
 * fills the bar and hides it once loading finishes. Without a web_url extra the activity closes
 * before any view is set up.
 */
package com.norlavex.admin.system.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.system.library.interfaces.WebAppInterface;

public class WebURLActivity extends Activity {

    private String TAG = "TT_WebActivity";

    private TextView tvTitle;

    private ImageButton btnReturn;
    private ImageButton btnRefresh;

    private ProgressBar pgWeb;
    private WebView web;

    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_web);
        if (!getIntent().hasExtra("web_url")) {
            finish();
            return;
        }
        initiateViewComponents();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.system_web_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRefresh = (ImageButton) findViewById(R.id.system_web_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh resets and shows the bar again, because setValue hid it when the
                // previous load reached 100.
                pgWeb.setProgress(0);
                pgWeb.setVisibility(View.VISIBLE);
                // This reloads the assembled URL, so the user id and token parameters stay on the
                // reloaded page too.
                web.loadUrl(url);
            }
        });

        tvTitle = (TextView) findViewById(R.id.system_web_title);
        if (getIntent().hasExtra("web_name")) {
            tvTitle.setText(getIntent().getStringExtra("web_name"));
        }

        url = getIntent().getStringExtra("web_url");
        if(getIntent().hasExtra("self_id")) {
            String id = Uri.encode(getIntent().getStringExtra("self_id"));
            String token = Uri.encode(getIntent().getStringExtra("token"));
            // The separator depends on whether a query already exists: "page?a=1" becomes
            // "page?a=1&userid=…&token=…", while "page" becomes "page?userid=…&token=…". Both
            // values are URI-encoded first, so a space becomes %20.
            url += ((url.contains("?") ? "&" : "?") + "userid=" + id + "&token=" + token);
        }
        Log.i(TAG, "LOAD URL -> " + getIntent().getStringExtra("web_url"));

        // The progress bar is looked up before loading starts, so progress callbacks always find
        // it set.
        pgWeb = (ProgressBar) findViewById(R.id.system_web_progress);
        web = (WebView) findViewById(R.id.system_web);
        web.setWebChromeClient(new MyWebChromeClient());
        web.getSettings().setJavaScriptEnabled(true);
        // Page scripts can reach this object's exposed methods as a global named NorlaVex, and
        // that only works because JavaScript is turned on just above.
        web.addJavascriptInterface(new WebAppInterface(this), "NorlaVex");
        web.loadUrl(url);
        pgWeb.setProgress(0);
    }


    /**
     * Takes a progress value from 0 to 100. At 100 or above the bar hides, and it stays hidden
     * until a refresh shows it again.
     */
    public void setValue(int progress) {
        this.pgWeb.setProgress(progress);
        if(progress >= 100) {
            pgWeb.setVisibility(View.GONE);
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

}
