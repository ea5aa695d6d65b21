/*
 * Plain holder for a picked location: spot id, upper and lower ids, name and description, with no
 * decoding.
 */
package com.norlavex.admin.entity.sub;

public class LocationPickObject {
    public int spot_id = -1;
    public int upper_id = -1;
    public int lower_id = -1;
    public String name = "";
    public String desc = "";
}
