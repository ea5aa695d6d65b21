/*
 * Holds one general term of a tour, a title and its content, decoded from JSON.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourTermsEntity implements Serializable {
    public String title = "";
    public String content = "";
    /**
     * expanded is never decoded and starts false; it is state kept only on the object.
     */
    public boolean expanded = false;

    public void decode(JSimpleJSONObject obj) {
        title = obj.getString("title", "");
        content = obj.getString("content", "");
    }
}
