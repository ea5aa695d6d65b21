/*
 * Holds one location record decoded from JSON: its upper and lower ids, the d1 to d4 strings,
 * names in four forms and an update time.
 */
package com.norlavex.admin.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class LocationEntity implements Serializable {
    public int upper_id = -1;
    public int lower_id = -1;
    public String d1 = "";
    public String d2 = "";
    public String d3 = "";
    public String d4 = "";
    /**
     * code is not read by decode and stays empty unless assigned directly.
     */
    public String code = "";
    public String name_zh_TW = "";
    public String name_zh_CN = "";
    public String name_en_US = "";
    public String name_pinyin = "";
    public String update_dt = "";

    /**
     * Every key is read from the top level of obj with -1 or an empty string as fallback; there is
     * no nested object to descend into.
     */
    public void decode(JSimpleJSONObject obj) {
        upper_id = obj.getInteger("upper_id", -1);
        lower_id = obj.getInteger("lower_id", -1);

        d1 = obj.getString("d1", "");
        d2 = obj.getString("d2", "");
        d3 = obj.getString("d3", "");
        d4 = obj.getString("d4", "");

        name_zh_TW = obj.getString("name_zh_TW", "");
        name_zh_CN = obj.getString("name_zh_CN", "");
        name_en_US = obj.getString("name_en_US", "");
        name_pinyin = obj.getString("name_pinyin", "");

        update_dt = obj.getString("update_dt", "");
    }
}
