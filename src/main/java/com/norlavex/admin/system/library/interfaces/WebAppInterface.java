/*
 * Bridge object exposed to WebView JavaScript that lets a page open TourDetailsActivity for a
 * given id, passed as the "tour_id" extra.
 */
package com.norlavex.admin.system.library.interfaces;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.norlavex.admin.module.product.details.TourDetailsActivity;

public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void loadTourDetail(int tourID) {
        // No new-task flag is set, so mContext needs to be an Activity for startActivity to
        // succeed.
        Intent intent = new Intent(mContext, TourDetailsActivity.class);
        intent.putExtra("tour_id", tourID);
        mContext.startActivity(intent);
    }
}
