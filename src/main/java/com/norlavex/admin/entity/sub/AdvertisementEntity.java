/*
 * Holds an advertisement's id, banner, link and content, all read from a flat JSON object.
 */
package com.norlavex.admin.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class AdvertisementEntity implements Serializable {
    public int id = -1;
    public String url = "";
    public String content = "";
    public String banner = "";
    /**
     * order is not read by decode and stays -1 unless assigned directly.
     */
    public int order = -1;

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        banner = obj.getString("banner", "");
        url = obj.getString("url", "");
        content = obj.getString("content", "");
    }
}
