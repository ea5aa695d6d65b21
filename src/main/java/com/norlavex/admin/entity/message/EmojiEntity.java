package com.norlavex.admin.entity.message;

/**
 * One entry of assets/emoji.xml: the code written into the message text (e.g. "[tt_emoji:1:]")
 * and the name of the R.mipmap image shown for it (e.g. "emo_1").
 */
public class EmojiEntity {

	private String code;
	private String name;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
