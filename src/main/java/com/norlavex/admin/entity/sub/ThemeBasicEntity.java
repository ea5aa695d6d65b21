/*
 * Holds a theme's id, its names in three languages and a banner image reference decoded from JSON.
 */
package com.norlavex.admin.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class ThemeBasicEntity implements Serializable {
    public int id = -1;
    public String name_zh_TW = "";
    public String name_zh_CN = "";
    public String name_en_US = "";
    /**
     * banner_cat is fixed to "theme" and never decoded; decode fills only banner_key.
     */
    public String banner_cat = "theme";
    public String banner_key = "";

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        name_zh_TW = obj.getString("topic_zh_TW", "");
        name_zh_CN = obj.getString("topic_zh_CN", "");
        name_en_US = obj.getString("topic_en_US", "");
        JSimpleJSONObject bannerImg = obj.getJSONObject("banner_img");
        // banner_key is set only when banner_img is non-null, and otherwise keeps its previous
        // value.
        if (bannerImg != null) {
            banner_key = bannerImg.getString("thumbnail", "");
        }
    }
}
