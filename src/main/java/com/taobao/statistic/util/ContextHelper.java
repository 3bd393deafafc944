package com.taobao.statistic.util;

import android.content.Context;

public class ContextHelper {
    private static Context firstLaunchApp = null;
    private static boolean firstLaunch = false;

    /**
     * Whether this is the app's first run: decided once per application from the start count
     * that SyncController keeps, before the first start is counted.
     */
    public static synchronized boolean isFirstLaunch(Context context) {
        Context app = context.getApplicationContext();
        if (app != firstLaunchApp) {
            firstLaunchApp = app;
            firstLaunch = app.getSharedPreferences("usertrackstartedcount", Context.MODE_PRIVATE).getInt("usertrackstartedcount", 0) == 0;
        }
        return firstLaunch;
    }

    public static Context getApplicationContext(Context context) {
        return context.getApplicationContext();
    }
}
