/*
 * Decodes a snapshot's id, expiry and remarks, and hands its nested product object to
 * TourDetailsEntity so the full tour comes with the snapshot.
 */
package com.norlavex.admin.entity.product;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.tour.TourDetailsEntity;

import java.io.Serializable;

public class SnapshotDetailsEntity implements Serializable {
    public int id = -1;
    public String expire = "";
    public String remarks = "";
    public TourDetailsEntity tour = new TourDetailsEntity();

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        expire = obj.getString("expiry", "");
        remarks = obj.getString("remarks", "");
        // tour is reused, not replaced; its decode clears each list before refilling it, so
        // decoding twice does not duplicate entries.
        tour.decode(obj.getJSONObject("product"));
    }
}
