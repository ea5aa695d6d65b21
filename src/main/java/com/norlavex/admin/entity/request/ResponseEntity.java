/*
 * Holds a response to a request: its id, accepted flag, creation time and text, plus the snapshot
 * it points to, decoded through SnapshotDetailsEntity.
 */
package com.norlavex.admin.entity.request;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.product.SnapshotDetailsEntity;

import java.io.Serializable;

public class ResponseEntity implements Serializable {
    public int id = -1;
    /**
     * -1 is both the initial value and the fallback passed to getInteger, set apart from any value
     * the JSON supplies.
     */
    public int accepted = -1;
    public String create_dt = "";
    public String text = "";
    public SnapshotDetailsEntity snapshot = new SnapshotDetailsEntity();

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        accepted = obj.getInteger("accepted", -1);
        create_dt = obj.getString("create_dt", "");
        text = obj.getString("response_txt", "");
        snapshot.decode(obj.getJSONObject("snapshot"));
    }
}
