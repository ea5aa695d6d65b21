/*
 * Holds one message decoded from JSON, with -1 and empty strings meaning unset. The status field
 * is compared against the STATUS_ constants, and the sender's details come from the nested
 * "sender" object.
 */
package com.norlavex.admin.entity.message;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class MessageEntity implements Serializable {

	public static final int STATUS_DELETED 	= 2;
	public static final int STATUS_READ 	= 1;
	public static final int STATUS_UNREAD 	= 0;

	public int				id;
	public int				channel;
	public int				status;
	public String			content;
	public String			time;
	public ChannelInfoEntity sender;

	public MessageEntity() {
		id 		= -1;
		channel	= -1;
		status	= -1;
		content	= "";
		time 	= "";
		sender = new ChannelInfoEntity();
	}

	public void decode(JSimpleJSONObject obj) {
		id 		= obj.getInteger("msg_id", -1);
		channel	= obj.getInteger("channel_id", -1);
		status	= obj.getInteger("status", -1);
		content	= obj.getString("content", "");
		time 	= obj.getString("sent_dt", "");
		// A fresh sender is needed because decodePR keeps the old image when the new profile lacks
		// one. Reusing the instance would carry over an earlier message's image.
		sender = new ChannelInfoEntity();
		sender.decodePR(obj.getJSONObject("sender"));
	}
}
