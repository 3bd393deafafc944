package com.taobao.statistic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class ConfigReader {

    /**
     * An id made on the app's first call and kept in its preferences, so it stays the same
     * across runs.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("usertrackdevice", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceid", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceid", deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Needs READ_PHONE_STATE; without it the SecurityException goes up to the caller.
     */
    public static String getImei(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getImsi(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    /**
     * The app key in the app's manifest: meta-data "com.taobao.statistic.appkey".
     */
    public static String getAppKey(Context context) {
        return getMetaData(context, "com.taobao.statistic.appkey");
    }

    /**
     * The app secret in the app's manifest: meta-data "com.taobao.statistic.appsecret".
     */
    public static String getAppSecret(Context context) {
        return getMetaData(context, "com.taobao.statistic.appsecret");
    }

    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
