/*
 * Stand-in of the Sina Weibo share SDK 3.x: error of a Weibo operation.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
