/*
 * Singleton that turns cumulative per-uid traffic snapshots into mobile and Wi-Fi byte deltas.
 * Each snapshot goes to its own TrafficCounter and to the counter held by the TrafficManager
 * singleton. Snapshots come from TrafficReader for the uid set by setUid, which starts at 0, so
 * setUid should come before any recording. Connection changes decide which network the traffic is
 * charged to. Baseline calls feed only the manager's counter, while delta, reset and
 * connection-change calls feed both.
 */
package com.taobao.statistic.library.traffic;

import android.content.Context;

import com.taobao.statistic.library.connection.OnConnectionChangeListener;
import com.taobao.statistic.util.StringUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 流量监控的外方接口.
 *
 */
public class TrafficMonitor implements OnConnectionChangeListener {

    // 定位是单例模式
    private static volatile TrafficMonitor instance = null;

    // 用于获取唯一实例使用的锁
    private static ReentrantLock lock = new ReentrantLock();

    // 流量计数器
    private TrafficCounter counter = new TrafficCounter();

    // 网络类型
    private String networkType = "";

    // 当前计数的UID
    private int uid = 0;

    /**
     * 获取唯一的实例
     * 
     * @return
     */
    public static TrafficMonitor getInstance() {
        // Double-checked creation: the volatile field lets the unlocked null check skip the lock
        // once the instance exists, and the second check under the lock stops two threads from
        // each creating one.
        if (instance == null) {
            try {
                lock.lock();
                if (instance == null) {
                    instance = new TrafficMonitor();
                }
            } finally {
                lock.unlock();
            }
        }
        return instance;
    }

    /**
     * 构造函数.
     * 
     */
    private TrafficMonitor() {
    }

    /**
     * 设置uid
     * @param uid
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * 记录间隔流量(前后两次之内的网络差值)
     */
    public void recordDelta() {
        // Charges the traffic since the previous snapshot to the network stored in networkType;
        // until a connection change has stored one, recordTraffic ignores the call.
        TrafficSnapshot snapshot = TrafficReader.takeSnapshot(this.uid);
        recordTraffic(false, networkType, snapshot);
    }

    /**
     * 保存基线流量(原始的流量值)
     */
    public void recordBaseline() {
        recordSnapshot();
    }

    /**
     * 触发保存基线流量快照逻辑
     */
    public void recordSnapshot() {
        // Passes isOnline true, so only the manager's counter receives the snapshot, and this
        // instance's counter and its baseline are left unchanged.
        TrafficSnapshot snapshot = TrafficReader.takeSnapshot(this.uid);
        recordTraffic(true, networkType, snapshot);
    }

    /**
     * 获取流量管理器
     * 
     * @return
     */
    public TrafficManager getTrafficManager() {
        return TrafficManager.getInstance();
    }

    /**
     * 重置统计计数器
     */
    public void resetTraffic() {
        // 重置计数器
        counter.reset();
        // With both counters reset, the snapshot taken next becomes the new baseline in each
        // rather than a delta.
        TrafficManager.getInstance().getCounter().reset();

        // 获取最新的流量数据值
        TrafficSnapshot snapshot = TrafficReader.takeSnapshot(this.uid);
        recordTraffic(false, networkType, snapshot);
    }

    /**
     * 从一个网络切换到另外一个网络的时候,需要切换流量计数 {@link OnConnectionChangeListener#onConnectionChange(Context, String, String)}
     */
    @Override
    public void onConnectionChange(Context context, String from, String to) {
        // 获取最新流量数据
        TrafficSnapshot snapshot = TrafficReader.takeSnapshot(this.uid);

        // 计算两次网络间的流量差值
        if (snapshot != null) {
            // Traffic is charged to the network stored by the previous change, or to from on the
            // first change when none is stored. networkType is then set to from, not to, so the
            // next change again charges the network this event reports leaving.
            if (!StringUtils.isEmpty(networkType)) {
                recordTraffic(false, networkType, snapshot);
            } else {
                recordTraffic(false, from, snapshot);
            }
        }

        // 保存当前网络值,用于下次作为from网络使用
        networkType = from;
    }

    /**
     * 释放资源.
     */
    public void release() {
        // Clearing the field lets the next getInstance build a fresh monitor with new counters;
        // the manager is released as well.
        instance = null;
        TrafficManager.getInstance().release();
    }

    // ////////////////////////////////////////////
    //
    // Assemble methods
    //
    // ////////////////////////////////////////////

    /**
     * 记录流量
     * 
     * @param isOnline 为true时只更新流量管理器的计数器,不更新本实例的计数器
     * @param netType 网络类型
     * @param snapshot 流量快照
     */
    private void recordTraffic(boolean isOnline, String netType, TrafficSnapshot snapshot) {
        // Null snapshots and empty network types are ignored. Only the exact string "Wi-Fi"
        // selects the Wi-Fi counters, and any other non-empty type is counted as mobile.
        if (snapshot != null && !StringUtils.isEmpty(netType)) {
            // wifi
            if (netType.equals("Wi-Fi")) {

                // 更新流量数据
                if (!isOnline) {
                    // When isOnline is true this instance's counter is skipped, so its baseline
                    // stays at the last snapshot it saw.
                    counter.updateWifi(snapshot);
                }
                TrafficManager.getInstance().getCounter().updateWifi(snapshot);
            }
            // 2G/3G
            else {
                // 更新流量数据
                if (!isOnline) {
                    counter.updateMobile(snapshot);
                }
                TrafficManager.getInstance().getCounter().updateMobile(snapshot);
            }
        }
    }

    // ////////////////////////////////////////////
    //
    // Getter & Setter
    //
    // ////////////////////////////////////////////

    /**
     * 获取2G/3G网络下收发的总字节数
     * 
     * @return
     */
    public long getMobileTotalBytes() {
        // These getters report this instance's counter only, not the manager's.
        return counter.getMobileTotalBytes();
    }

    /**
     * 获取wifi网络下收发的总字节数
     * 
     * @return
     */
    public long getWifiTotalBytes() {
        return counter.getWifiTotalBytes();
    }

    /**
     * 获取2G//3G网络下接受的字节数
     * 
     * @return
     */
    public long getMobileRxBytes() {
        return counter.getMobileRxBytes();
    }

    /**
     * 获取2G/3G网络下发送的字节数
     * 
     * @return
     */
    public long getMobileTxBytes() {
        return counter.getMobileTxBytes();
    }

    /**
     * 获取wifi网络下接受的字节数
     * 
     * @return
     */
    public long getWifiRxBytes() {
        return counter.getWifiRxBytes();
    }

    /**
     * 获取wifi网络下发送的字节数
     * 
     * @return
     */
    public long getWifiTxBytes() {
        return counter.getWifiTxBytes();
    }

}
