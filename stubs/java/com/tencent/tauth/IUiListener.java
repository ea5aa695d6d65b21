/*
 * Stand-in of the Tencent QQ open SDK: result callbacks of a QQ share.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
