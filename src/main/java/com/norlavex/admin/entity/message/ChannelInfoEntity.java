/*
 * Holds a channel's display details, with -1 and empty strings meaning unset. decodePR fills only
 * id, topic and image from a profile object, leaving type, code and unread as they were.
 */
package com.norlavex.admin.entity.message;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class ChannelInfoEntity implements Serializable {

	public int id;
	public String type;
	public String code;
	public String topic;
	public String image;
	public boolean unread;

	public ChannelInfoEntity() {
		id 		= -1;
		type 	= "";
		code 	= "";
		topic 	= "";
		image	= "";
		unread	= false;
	}

	public void decodePR(JSimpleJSONObject obj) {
		id	= obj.getInteger("id", -1);
		topic	= obj.getString("nickname", "");
		JSimpleJSONObject imageObj = obj.getJSONObject("profile_img");
		String cat = imageObj.getString("cat", "");
		String key = imageObj.getString("image_key", "");
		// Image is set only when both parts are non-empty, e.g. cat "a" and key "b" give "a/b".
		// Otherwise it keeps its previous value.
		if(cat.length() > 0 && key.length() > 0) {
			image	= cat + "/" + key;
		}
	}

}
