package com.lannorix.alib.network;

public interface JHttpRequestInterface {
	void onJHttpRequestSuccess(String identifier, Object result);

	void onJHttpRequestFailed(String identifier, int code);
}
