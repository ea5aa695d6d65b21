/*
 * Sets up process-wide services when the app process starts. It picks the server SSL keystore from
 * the build mode, registers for XG push and saves the returned device token in the account store,
 * starts KeepAliveService, and starts a data sync whose callbacks only log.
 */
package com.norlavex.admin.module.launch;

import android.content.Intent;
import android.util.Log;

import com.lannorix.alib.activity.JBaseApplication;
import com.norlavex.admin.R;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.sync.DataSyncManager;
import com.norlavex.admin.service.sync.DataSyncTaskInterface;
import com.norlavex.admin.service.sync.KeepAliveService;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class TTApplication extends JBaseApplication {

    public static final String TAG = TTApplication.class.getSimpleName();

    /**
     * Build mode used to pick between the dev and pro keystores.
     */
    public enum MODE {
        DEV, PRO
    }

    /**
     * Fixed at PRO, so the keystore choice in onCreate and getMode always take the production
     * branch.
     */
    public final static MODE mode = MODE.PRO;

    @Override
    public void onCreate() {
        super.onCreate();

        //init customize ssl certificate

        configSSLServerCert(mode.equals(MODE.DEV) ? R.raw.keystore_server_dev : R.raw.keystore_server_pro);

        //init XG push

        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d(TAG, "XGPush 注册成功，设备token为：" + data);
                TTAdminAccount account = TTAdminAccount.getInstance(getApplicationContext());
                // A null token is stored as an empty string, so this path never writes null into
                // the account.
                account.setTokenXG(data == null ? "" : data.toString());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e(TAG, "XGPush 注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });

        // initiate KeepAliveService

        Intent keepAliveService = new Intent(this, KeepAliveService.class);
        startService(keepAliveService);

        // sync currency rates, once per process start; nothing waits for them, so the listener only logs

        new DataSyncManager(this, new DataSyncTaskInterface() {
            @Override
            public void onDataSyncProgress(int progress) {
                Log.d(TAG, "Data sync progress: " + progress);
            }

            @Override
            public void onDataSyncCompleted() {
                Log.d(TAG, "Data sync completed");
            }

            @Override
            public void onDataSyncFailed() {
                Log.e(TAG, "Data sync failed");
            }
        }).start();
    }

    public static MODE getMode() {
        return mode;
    }

}
