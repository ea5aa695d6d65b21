/*
 * Holds one itinerary day: its day number and the free-text details read from JSON.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourItineraryEntity implements Serializable {
    public int day = -1;
    public String details = "";

    public void decode(JSimpleJSONObject obj) {
        day = obj.getInteger("day", -1);
        details = obj.getString("details", "");
    }
}
