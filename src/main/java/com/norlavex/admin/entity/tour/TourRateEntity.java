/*
 * Holds one currency rate, made of a currency code, a rate and an update time, filled by decode or
 * through the setters.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourRateEntity implements Serializable {
    private String currency = "";
    private double rate = -1;
    private String update_dt = "";

    public void decode(JSimpleJSONObject obj) {
        // The currency is read from the key code. rate is read with getFloat and widened to
        // double, so it carries float precision, with -1 as the fallback.
        this.currency = obj.getString("code", "");
        this.rate = obj.getFloat("rate", -1);
        this.update_dt = obj.getString("update_dt", "");
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setUpdateDate(String update_dt) {
        this.update_dt = update_dt;
    }

    public String getUpdateDate() {
        return update_dt;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getRate() {
        return rate;
    }
}
