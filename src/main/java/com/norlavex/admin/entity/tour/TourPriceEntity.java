/*
 * Holds one price option decoded from JSON and formats it for display. decode fills the fields.
 * translatePriceAverage and translatePriceScale then build localised strings from them through a
 * Context, so they should run after decode. price stays a string and is never parsed as a number.
 */
package com.norlavex.admin.entity.tour;

import android.content.Context;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;

import java.io.Serializable;

public class TourPriceEntity implements Serializable {
    public int opt = -1;
    public int min_num_people = -1;
    public int max_num_people = -1;
    public String price = "";
    public String currency = "";
    public String unit = "";
    public String remarks = "";

    public void decode(JSimpleJSONObject obj) {
        opt = obj.getInteger("opt", -1);
        currency = obj.getString("currency", "");
        price = obj.getString("price", "");
        unit = obj.getString("unit_zh_CN", "");
        min_num_people = obj.getInteger("min_num_people", -1);
        max_num_people = obj.getInteger("max_num_people", -1);
        remarks = obj.getString("remarks", "");
    }

    /**
     * An empty price gives the invalid-price string. Otherwise the text is the average label, then
     * the average-unit label plus unit when unit is non-empty, then price, a space and currency.
     * For example, price "100", currency "USD" and no unit give the average label followed by "100
     * USD".
     */
    public String translatePriceAverage(Context ct) {
        if (price.length() <= 0) {
            return ct.getString(R.string.tour_price_invalid);
        } else {
            String priceUnit = "";
            if (unit.length() > 0) {
                priceUnit = ct.getString(R.string.tour_price_average_unit)
                        + unit;
            }

            return ct.getString(R.string.tour_price_average)
                    + priceUnit + price + " " + currency;
        }
    }

    public String translatePriceScale(Context ct) {
        String s;
        // Bounds of 0 or below count as unset, and one set bound is shown alone. For example, min
        // 0 and max 6 give 6 followed by unit, while min 2 and max 6 give 2, unit, the scale
        // label, 6 and unit.
        if (min_num_people <= 0 && max_num_people <= 0) {
            s = ct.getString(R.string.tour_price_scale_invalid);
        } else if (min_num_people <= 0) {
            s = max_num_people + unit;
        } else if (max_num_people <= 0) {
            s = min_num_people + unit;
        } else if (min_num_people == max_num_people) {
            s = min_num_people + unit;
        } else {
            s = min_num_people + unit
                    + ct.getString(R.string.tour_price_scale)
                    + max_num_people + unit;
        }
        return s;
    }
}
