/*
 * Holds a product summary read from a JSON object, with every field starting at -1 or an empty
 * string. decode takes the id from the top level and most fields from a nested base object. It
 * also reads the agent from base.agent, the thumbnail from image and the price range from price.
 * translateStatus then turns the decoded status into a localised label through the given Context,
 * so it should run after decode; until then status is still -1.
 */
package com.norlavex.admin.entity.product;

import android.content.Context;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;

import java.io.Serializable;

public class ProductBasicEntity implements Serializable {
    public int id = -1;
    public int status = -1;
    public int priority = -1;
    public String type = "";
    public int agent_id = -1;
    public String agent_name = "";
    public int num_days = -1;
    public float rating = -1;
    public String name = "";
    public String description = "";
    public String keywords = "";

    public String image_thumb = "";

    public int stat_view = -1;
    public int stat_deal = -1;

    public String currency = "";
    public double min_price = -1;
    public double max_price = -1;

    /**
     * Reads the nested base, agent, image and price objects by name, passing -1 or an empty string
     * as the fallback for each key.
     */
    public void decode(JSimpleJSONObject data) {
        id = data.getInteger("id", -1);

        JSimpleJSONObject base = data.getJSONObject("base");

        status = base.getInteger("status", -1);
        priority = base.getInteger("priority", -1);
        type = base.getString("type", "");
        JSimpleJSONObject agent = base.getJSONObject("agent");
        agent_id = agent.getInteger("id", -1);
        agent_name = agent.getString("name_zh_CN", "");
        num_days = base.getInteger("num_days", -1);
        rating = base.getFloat("rating", -1);
        name = base.getString("name_zh_CN", "");
        description = base.getString("short_desc", "");
        keywords = base.getString("keywords", "");

        stat_view = base.getInteger("view_cnt", -1);
        stat_deal = base.getInteger("deal_cnt", -1);

        image_thumb =
            data.getJSONObject("image").getString("thumbnail", "");

        JSimpleJSONObject price = data.getJSONObject("price");
        currency = price.getString("currency", "");
        // Prices are read with getFloat and widened to double, so they keep only float precision.
        max_price = price.getFloat("max_price", -1);
        min_price = price.getFloat("min_price", -1);
    }

    /**
     * Maps the five listed status codes to string resources; any other value falls through the
     * switch and returns the empty string. The initial -1 maps to product_status_n1, so an entity
     * that was never decoded still shows that label.
     */
    public String translateStatus(Context ct) {
        String s = "";
        switch (status) {
            case -99:
                s = ct.getString(R.string.product_status_n99);
                break;
            case -11:
                s = ct.getString(R.string.product_status_n11);
                break;
            case -1:
                s = ct.getString(R.string.product_status_n1);
                break;
            case 0:
                s = ct.getString(R.string.product_status_0);
                break;
            case 1:
                s = ct.getString(R.string.product_status_1);
                break;
        }
        return s;
    }
}
