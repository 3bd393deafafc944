package com.taobao.statistic.library;

import android.util.Log;

public class Logger {

    /**
     * Process-wide switch shared by all callers. It is off by default, so nothing is logged until
     * setEnabled(true).
     */
    private static boolean enabled = false;

    /**
     * 是否开启日志
     * 
     * @param enabled 是否开启日志
     */
    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * 是否可以打印日志
     * 
     * @return 如果enable=true,则返回true. 否则返回false
     */
    public static boolean isEnabled() {
        return Logger.enabled;
    }

    /**
     * 按级别打印日志,1-5 依次对应 verbose/debug/info/warn/error.
     * 
     * @param level 日志的等級
     * @param TAG 日志的标签
     * @param message 日志的内容
     */
    protected static void log(int level, String TAG, String message) {
        // Levels outside 1–5 are dropped silently, as is everything while logging is off.
        if (isEnabled() && level >= 1) {
            switch (level) {
            case 1:
                Log.v(TAG, message);
                break;

            case 2:
                Log.d(TAG, message);
                break;

            case 3:
                Log.i(TAG, message);
                break;

            case 4:
                Log.w(TAG, message);
                break;

            case 5:
                Log.e(TAG, message);
                break;

            default:
                break;
            }
        }
    }

    /**
     * 打印INFO级别的日志
     * 
     * @param tag 日志的标签
     * @param message 日志的内容
     */
    public static void info(String tag, String message) {
        log(3, tag, message);
    }
}
