/*
 * Holds a customer request decoded from JSON, either recorded as sound or filled in as a form.
 * decode sets the type from the source field and reads the trip summary: departure, days,
 * destinations and dates. It builds sound_key from the sound object and copies every field of the
 * details object into the detail_ strings. All values, including num_days and the include_ flags,
 * are kept as strings as received.
 */
package com.norlavex.admin.entity.request;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RequestEntity implements Serializable {
    /**
     * IDLE is only the initial value, because decode always replaces it with SOUND or FORM.
     */
    public enum TYPE {
        IDLE, SOUND, FORM
    }

    public int id = -1;
    public TYPE type = TYPE.IDLE;
    public String departure = "";
    public String num_days = "";
    public List<String> destinations = new ArrayList<>();
    public String create_dt = "";
    public String last_response_dt = "";
    /**
     * Path of the form cat/key built in decode; it stays empty unless both parts are present.
     */
    public String sound_key = "";

    public String detail_customer_name = "";
    public String detail_num_people = "";
    public String detail_include_hotel = "";
    public String detail_desc_hotel = "";
    public String detail_include_car = "";
    public String detail_desc_car = "";
    public String detail_include_guide = "";
    public String detail_desc_guide = "";
    public String detail_include_ticket = "";
    public String detail_desc_ticket = "";
    public String detail_include_shopping = "";
    public String detail_desc_shopping = "";
    public String detail_include_meal = "";
    public String detail_desc_meal = "";
    public String detail_remarks = "";

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);

        // Only the exact source value "sound" gives SOUND; any other value, including the empty
        // fallback, gives FORM.
        type = obj.getString("source", "").equals("sound")
                ? TYPE.SOUND : TYPE.FORM;
        departure = obj.getString("departure", "");
        num_days = obj.getString("num_days", "");
        // destinations is replaced by the converted list rather than added to.
        destinations = obj.getJSONArray("destinations").toStringArray();
        create_dt = obj.getString("create_dt", "");
        last_response_dt = obj.getString("last_response_dt", "");

        JSimpleJSONObject sound = obj.getJSONObject("sound");
        String sound_cat = sound.getString("cat", "");
        String sound_cat_key = sound.getString("key", "");
        // sound_key is set only when both cat and key are non-empty, joined with a slash, so cat
        // "req" and key "a1" give "req/a1". Otherwise it keeps its previous value, which is empty
        // on a new entity.
        if (sound_cat.length() > 0 && sound_cat_key.length() > 0) {
            sound_key = sound_cat + "/" + sound_cat_key;
        }

        JSimpleJSONObject details = obj.getJSONObject("details");
        detail_customer_name = details.getString("customer_name", "");
        detail_num_people = details.getString("num_people", "");
        detail_include_hotel = details.getString("include_hotel", "");
        detail_desc_hotel = details.getString("desc_hotel", "");
        detail_include_car = details.getString("include_car", "");
        detail_desc_car = details.getString("desc_car", "");
        detail_include_guide = details.getString("include_guide", "");
        detail_desc_guide = details.getString("desc_guide", "");
        detail_include_ticket = details.getString("include_ticket", "");
        detail_desc_ticket = details.getString("desc_ticket", "");
        detail_include_shopping = details.getString("include_shopping", "");
        detail_desc_shopping = details.getString("desc_shopping", "");
        detail_include_meal = details.getString("include_meal", "");
        detail_desc_meal = details.getString("desc_meal", "");
        detail_remarks = details.getString("remarks", "");
    }
}
