package com.lannorix.alib.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYin {

	/**
	 * The first letter of each character's pinyin for Chinese characters; other characters are kept.
	 */
	public static String getPinYinHeadChar(String text) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if(pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
				sb.append(pinyin[0].charAt(0));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
