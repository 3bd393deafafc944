/*
 * Reads the device's connection state through the system ConnectivityManager: the access type and
 * subtype of the active network, whether it is connected, and the type names of every network. All
 * lookups start from the context passed in, and none of it is cached.
 */
package com.taobao.statistic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

    /**
     * {access, subtype} of the active network: access is "Wi-Fi" or "2G/3G". Null where none is
     * connected.
     */
    public static String[] getConnectionInfo(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A missing active network and one that is present but not connected both give null.
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Any type other than Wi-Fi, such as Ethernet, is still reported as "2G/3G".
        String access = info.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "2G/3G";
        return new String[] { access, info.getSubtypeName() };
    }

    /**
     * Same result as getConnectionInfo, under a second name.
     */
    public static String[] getAccessInfo(Context context) {
        return getConnectionInfo(context);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The type names of the device's networks, e.g. "WIFI" and "MOBILE".
     */
    public static String[] getNetworkList(Context context) {
        NetworkInfo[] infos = getManager(context).getAllNetworkInfo();
        String[] names = new String[infos.length];
        // One name per entry of getAllNetworkInfo, in the order the system returns them.
        for (int i = 0; i < infos.length; i++) {
            names[i] = infos[i].getTypeName();
        }
        return names;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        return getManager(context).getActiveNetworkInfo();
    }

    private static ConnectivityManager getManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
