/*
 * Pairs a channel's sender details with its last message, both preset to empty defaults.
 */
package com.norlavex.admin.entity.message;

public class ChannelEntity {

	public ChannelInfoEntity 	sender;
	public MessageEntity		lastMsg;

	public ChannelEntity() {
		sender 	= new ChannelInfoEntity();
		lastMsg = new MessageEntity();
	}
}
