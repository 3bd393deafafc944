/*
 * Reads cumulative TCP byte counts for one app uid and packages them as a TrafficSnapshot. Below
 * SDK 8 it parses the per-uid files under /proc/uid_stat. From SDK 8 on it calls
 * android.net.TrafficStats getUidRxBytes and getUidTxBytes through reflection. Every failure path
 * shown yields 0 rather than an exception, so callers cannot tell an unreadable count from a real
 * zero.
 */
package com.taobao.statistic.library.traffic;

import android.os.Build;
import android.util.Log;

import com.taobao.statistic.util.DeviceInfo;
import com.taobao.statistic.util.ReflectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TrafficReader {

    /**
     * fileinputstream to string
     * 
     * @param stream
     * @return string from stream
     */
    private static String readStream(FileInputStream stream) {
        // Reads the whole stream in 1024-byte chunks and decodes it with the platform default
        // charset. An IOException is logged and gives an empty string, which the callers'
        // parseLong then rejects, so the count becomes 0.
        ByteArrayOutputStream bo = null;
        try {
            bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = stream.read(buffer)) != -1) {
                bo.write(buffer, 0, length);
            }
            return bo.toString();
        } catch (IOException e) {
            Log.i("FileTest", e.getMessage());
            return "";
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The stream passed in is closed here as well, so callers cannot read from it after
            // this returns.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * read rx bytes by TrafficStats via java reflection.
     * 
     * @param uid
     * @return
     */
    private static long readRxViaReflection(int uid) {
        // Calls TrafficStats.getUidRxBytes(uid) through reflection. A null or non-Long result
        // gives 0, and so does -1, the value TrafficStats returns when the count is unsupported.
        Object value = ReflectionUtils.invokeStaticMethod("android.net.TrafficStats", "getUidRxBytes",
                new Object[] { uid }, int.class);

        long result = 0;

        if (value != null && value instanceof Long) {
            result = (Long) value;
            result = result == -1 ? 0 : result;
        }
        return result;
    }

    /**
     * read tx bytes by TrafficStats via java reflection.
     * 
     * @param uid
     * @return
     */
    private static long readTxViaReflection(int uid) {
        // Same mapping as readRxViaReflection, for transmitted bytes through getUidTxBytes.
        Object value = ReflectionUtils.invokeStaticMethod("android.net.TrafficStats", "getUidTxBytes",
                new Object[] { uid }, int.class);

        long result = 0;

        if (value != null && value instanceof Long) {
            result = (Long) value;
            result = result == -1 ? 0 : result;
        }
        return result;
    }

    /**
     * 返回获取TCP接收量
     * 
     * @return
     */
    public static long getTcpRcvBytes(int uid) {
        long ret = 0;

        // 2.2以下只能通过直接读取tcp_rcv,2.2以上可以通过TrafficStat调用
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.FROYO) {
            // Below SDK 8 the count comes from the per-uid file under /proc/uid_stat, and a
            // missing file gives 0. The file must hold one decimal number; surrounding whitespace
            // is trimmed, and any other content, or a failed read, gives 0 too.
            String rcv = "/proc/uid_stat/" + String.valueOf(uid) + "/tcp_rcv";
            File rcvFile = new File(rcv);
            FileInputStream fis = null;
            try {
                // 如果文件不存在,返回0即可
                if (!rcvFile.exists()) {
                    return ret;
                }

                fis = new FileInputStream(rcvFile);
                String result = readStream(fis);
                // 获取tcp接收量
                ret = Long.parseLong(result.trim());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // From SDK 8 on, the count comes from TrafficStats, with every failure mapped to 0.
            ret = readRxViaReflection(uid);
        }
        return ret;
    }

    /**
     * 返回获取TCP发送量
     * 
     * @return
     */
    public static long getTcpSndBytes(int uid) {
        long ret = 0;

        // 2.2以下只能直接通过读取tcp_snd文件,2.2以上可以使用TrafficStat
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.FROYO) {
            // Same file-based path as getTcpRcvBytes, but for tcp_snd: a missing file, a failed
            // read or a non-numeric value all give 0.
            String snd = "/proc/uid_stat/" + String.valueOf(uid) + "/tcp_snd";
            File sndFile = new File(snd);
            FileInputStream fis = null;
            try {

                // 如果文件不存在
                if (!sndFile.exists()) {
                    return ret;
                }

                fis = new FileInputStream(sndFile);
                String result = readStream(fis);
                ret = Long.parseLong(result.trim());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            ret = readTxViaReflection(uid);
        }

        return ret;
    }

    /**
     * 生成一个快照,包含当前的tcp数据量.
     * 
     * @return
     */
    public static TrafficSnapshot takeSnapshot(int uid) {
        TrafficSnapshot snapshot = new TrafficSnapshot();
        // Transmit is read before receive, so the two totals come from slightly different moments.
        // Both are cumulative, and TrafficCounter derives deltas from consecutive snapshots.
        snapshot.setTxBytes(getTcpSndBytes(uid));
        snapshot.setRxBytes(getTcpRcvBytes(uid));
        return snapshot;
    }
}
