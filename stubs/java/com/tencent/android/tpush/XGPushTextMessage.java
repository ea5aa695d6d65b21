/*
 * Stand-in of the Tencent XG push SDK: a pushed text message, made by XGPushBaseReceiver from the
 * delivered broadcast.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String title;
	private final String content;
	private final String customContent;

	XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** Custom key/value pairs of the message as a JSON object string */
	public String getCustomContent() {
		return customContent;
	}
}
