package com.norlavex.admin;

import android.database.sqlite.SQLiteOpenHelper;

import com.lannorix.alib.activity.JBaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateSQLiteOpenHelper;
import com.norlavex.admin.service.data.sql.pub.PublicSQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Base of the job tests: a fresh stand-in server state before each test; after it, the app's process-wide
 * singletons (account, database helpers, image loader) are dropped, as a new process would have them.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshServer() {
        AppTestSupport.freshServer();
    }

    @After
    public void endProcess() throws Exception {
        // replies still on their way belong to this test: let them land now, not in the next test's app
        ThreadPoolExecutor requests = (ThreadPoolExecutor) JBaseApplication.getInstance().getRequestQueue();
        for (int i = 0; i < 2; i++) AppTestSupport.idleUntil("the app's requests to end", () -> requests.getActiveCount() == 0);
        ImageLoader.getInstance().destroy();
        staticField(TTAdminAccount.class, "instance").set(null, null);
        for (Class<?> helper : new Class<?>[]{PrivateSQLiteOpenHelper.class, PublicSQLiteOpenHelper.class}) {
            Map<?, ?> helpers = (Map<?, ?>) staticField(helper, "sInstances").get(null);
            for (Object h : helpers.values()) ((SQLiteOpenHelper) h).close();
            helpers.clear();
        }
    }

    private static Field staticField(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
