/*
 * Stand-in of the Sina Weibo share SDK 3.x: helpers (only the GUID maker is used).
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	/** A new random UUID string */
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
