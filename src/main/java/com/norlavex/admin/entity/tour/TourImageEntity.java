/*
 * Holds one tour image as a category and key, plus whether it is the thumbnail.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourImageEntity implements Serializable {
    public String cat = "";
    public String key = "";
    public boolean thumb = false;

    public void decode(String cat, JSimpleJSONObject obj) {
        this.cat = cat;
        this.key = obj.getString("image_key", "");
        // is_thumbnail counts as true only when greater than 0, so the fallback -1 reads as false.
        this.thumb = obj.getInteger("is_thumbnail", -1) > 0;
    }
}
