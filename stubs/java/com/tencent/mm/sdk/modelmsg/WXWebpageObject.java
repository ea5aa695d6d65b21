/*
 * Stand-in of the WeChat share SDK (legacy com.tencent.mm.sdk): a web page shared as a link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
