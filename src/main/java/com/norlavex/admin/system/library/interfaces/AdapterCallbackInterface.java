/*
 * Callback reporting a click on an inner view by its id, along with string data.
 */
package com.norlavex.admin.system.library.interfaces;

public interface AdapterCallbackInterface {

    void onInnerClick(int viewId, String data);

}
