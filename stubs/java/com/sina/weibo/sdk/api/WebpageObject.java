/*
 * Stand-in of the Sina Weibo share SDK 3.x: a web page shared as a link card.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
	/** Unique id of the object (Utility.generateGUID()) */
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	/** Post text proposed to the user */
	public String defaultText;
	/** JPEG bytes of the thumbnail, as the message carries it to Weibo */
	public byte[] thumbData;

	public final void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
