/*
 * Holds a snapshot summary decoded from JSON: id, creation time, product name, remarks and one
 * price entry.
 */
package com.norlavex.admin.entity.product;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.tour.TourPriceEntity;

import java.io.Serializable;

public class SnapshotBasicEntity implements Serializable {
    public int id = -1;
    public String create_dt = "";
    public String product = "";
    public String remarks = "";
    public TourPriceEntity price = new TourPriceEntity();

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        create_dt = obj.getString("create_dt", "");
        product = obj.getString("name_zh_CN", "");
        remarks = obj.getString("remarks", "");

        // Only the first element of the price array is decoded into price, and later entries are
        // ignored. An empty array leaves price at its TourPriceEntity initial values.
        JSimpleJSONArray priceArray = obj.getJSONArray("price");
        if (priceArray.getSize() > 0) {
            price.decode(priceArray.getJSONObject(0));
        }
    }
}
