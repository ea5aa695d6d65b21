/*
 * Holds a tour agent's id, code, name and update time read from a flat JSON object.
 * TourDetailsEntity fills one from the agent object under base.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourAgentEntity implements Serializable {
    public int id = -1;
    public String code = "";
    public String name = "";
    public String update_dt = "";

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        code = obj.getString("code", "");
        name = obj.getString("name_zh_CN", "");
        update_dt = obj.getString("update_dt", "");
    }
}
