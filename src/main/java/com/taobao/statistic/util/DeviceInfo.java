/*
 * Static helpers that query the device: the first line of /proc/cpuinfo, the SDK level, whether a
 * named service is running, and whether su can be run. File, reflection and process failures are
 * caught and turned into fallback values.
 */
package com.taobao.statistic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {

    public static String getCpuInfo() {
        String line = null;
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            if (fileReader != null) {
                try {
                    BufferedReader reader = new BufferedReader(fileReader, 1024);
                    line = reader.readLine();
                    reader.close();
                    fileReader.close();
                } catch (IOException e) {
                    Log.e("Could not read from file /proc/cpuinfo", e.toString());
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("BaseParameter-Could not open file /proc/cpuinfo", e.toString());
        }

        // A failure to open or read leaves line null, so the result is an empty string. Otherwise
        // the text after the first colon is returned trimmed, e.g. "Processor : ARMv7" gives
        // "ARMv7"; with no colon, indexOf gives -1 and the whole line is kept.
        if (line != null) {
            int colon = line.indexOf(':');
            line = line.substring(colon + 1);
            return line.trim();
        }

        return "";
    }

    /**
     * 获取当前sdk版本
     * 
     * @return 当前sdk版本号
     */
    public static int getSdkVersion() {
        int sdkVersion = 0;

        // 使用反射的方式获取安卓版本信息
        try {
            // Reflection keeps a missing SDK_INT field from failing at class load. Any exception
            // falls through to parsing the older string field SDK.
            sdkVersion = Build.VERSION.class.getField("SDK_INT").getInt(null);
        } catch (Exception exception) {

            // 获取失败的情况下,尝试使用另外一种方式获取
            try {
                sdkVersion = Integer.parseInt((String) Build.VERSION.class.getField("SDK").get(null));
            } catch (Exception e2) {

                // 如果两种方式都获取失败,那么默认返回2
                sdkVersion = 2;
            }
        }

        return sdkVersion;
    }

    public static boolean isServiceRunning(Context context, String className) {

        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Only the first 30 running services reported by ActivityManager are checked.
            // className must equal a service's fully qualified class name exactly, and a null
            // context gives false.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(30)) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 是否存在root权限
     * 
     * @return 如果存在root权限,则返回true. 否则返回false.
     */
    public static boolean isDeviceRooted() {
        try {
            // Any exit value other than 255 counts as rooted. Failing to start su, or an interrupt
            // while waiting, gives false. waitFor blocks until the shell exits, and the process and
            // its streams are then released.
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("echo \"Do I have root?\" >/system/sd/temporary.txt\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                process.waitFor();
                if (process.exitValue() != 255) {
                    return true;
                }
            } catch (InterruptedException e) {
                return false;
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
