/*
 * Holds a location spot decoded from a flat JSON object: its id, the upper and lower division ids
 * it belongs to, its name and its update time.
 */
package com.norlavex.admin.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class LocationSpotEntity implements Serializable {
    public int id = -1;
    public int division_upper = -1;
    public int division_lower = -1;
    public String name_zh_CN = "";
    public String update_dt = "";

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        division_upper = obj.getInteger("division_upper", -1);
        division_lower = obj.getInteger("division_lower", -1);
        name_zh_CN = obj.getString("name_zh_CN", "");
        update_dt = obj.getString("update_dt", "");
    }
}
