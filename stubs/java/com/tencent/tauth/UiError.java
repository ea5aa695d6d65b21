/*
 * Stand-in of the Tencent QQ open SDK: error passed to IUiListener.onError (the stand-in's shares
 * never fail, so none is made).
 */
package com.tencent.tauth;

public class UiError {
	public String errorMessage;
}
