/*
 * Holds per-network byte deltas, one holder for mobile and one for Wi-Fi, computed from successive
 * cumulative traffic snapshots. Both update methods share one lastSnapshot, so each delta is
 * measured against whichever snapshot came last on either network. The first update after
 * construction or reset only stores a baseline. The getters read the stored deltas and fall back
 * to 0 when a holder is null.
 */
package com.taobao.statistic.library.traffic;

/**
 * 流量计数器.
 * 
 */
public class TrafficCounter {

    // ////////////////////////////////////////////
    //
    // Properties
    //
    // ////////////////////////////////////////////

    private TrafficSnapshot mobileSnapshot = null;

    private TrafficSnapshot wifiSnapshot = null;

    /**
     * Baseline shared by updateMobile and updateWifi; while it is null, the next update only
     * stores its snapshot.
     */
    private TrafficSnapshot lastSnapshot = null;

    // ////////////////////////////////////////////
    //
    // Contructor
    //
    // ////////////////////////////////////////////

    public TrafficCounter() {
        // Both holders are created here so that the setters used in the update methods and in
        // reset always have a target.
        mobileSnapshot = new TrafficSnapshot();
        wifiSnapshot = new TrafficSnapshot();
    }

    // ////////////////////////////////////////////
    //
    // Public method
    //
    // ////////////////////////////////////////////

    /**
     * 获取2G/3G网络下收发的总字节数
     * 
     * @return
     */
    public long getMobileTotalBytes() {
        return mobileSnapshot != null ? mobileSnapshot.getTotalBytes() : 0;
    }

    /**
     * 获取wifi网络下收发的总字节数
     * 
     * @return
     */
    public long getWifiTotalBytes() {
        return wifiSnapshot != null ? wifiSnapshot.getTotalBytes() : 0;
    }

    /**
     * 获取2G/3G网络下接受的字节数
     * 
     * @return
     */
    public long getMobileRxBytes() {
        return mobileSnapshot != null ? mobileSnapshot.getRxBytes() : 0;
    }

    /**
     * 获取2G/3G网络下发送的字节数
     * 
     * @return
     */
    public long getMobileTxBytes() {
        return mobileSnapshot != null ? mobileSnapshot.getTxBytes() : 0;
    }

    /**
     * 获取wifi网络下接受的字节数
     * 
     * @return
     */
    public long getWifiRxBytes() {
        return wifiSnapshot != null ? wifiSnapshot.getRxBytes() : 0;
    }

    /**
     * 获取wifi网络下发送的字节数
     * 
     * @return
     */
    public long getWifiTxBytes() {
        return wifiSnapshot != null ? wifiSnapshot.getTxBytes() : 0;
    }

    /**
     * 更新2G/3G网络下的流量数据.
     * 
     * @param snapshot 流量快照
     */
    public void updateMobile(TrafficSnapshot snapshot) {
        // Stored values are replaced, not added, so mobileSnapshot keeps only the most recent
        // delta. E.g. last rx 100 and tx 50, new rx 180 and tx 70, stores rx 80 and tx 20.
        if (snapshot != null) {
            // 如果没有最后一次连接流量统计记录,说明这应该是第一次记录,因此只作备份.
            if (lastSnapshot != null) {

                // 计算与上一次快照的差值
                long rxBytes = snapshot.getRxBytes() - lastSnapshot.getRxBytes();
                long txBytes = snapshot.getTxBytes() - lastSnapshot.getTxBytes();

                // 两个差值都大于0时才记录
                if (txBytes > 0 && rxBytes > 0) {

                    // If either delta is zero or negative, the stored values stay as they were,
                    // but the baseline below still advances.
                    mobileSnapshot.setRxBytes(rxBytes);

                    mobileSnapshot.setTxBytes(txBytes);
                }
            }
            // The baseline moves forward on every non-null snapshot, whether or not a delta was
            // stored.
            lastSnapshot = snapshot;
        }
    }

    /**
     * 更新wifi网络下的流量数据.
     * 
     * @param snapshot 流量快照
     */
    public void updateWifi(TrafficSnapshot snapshot) {
        // Same steps as updateMobile, writing into wifiSnapshot. Because lastSnapshot is shared,
        // alternating calls measure against the other network's last snapshot.
        if (snapshot != null) {

            // 如果没有最后一次连接流量统计记录,说明这应该是第一次记录,因此只作备份.
            if (lastSnapshot != null) {

                // 计算与上一次快照的差值
                long rxBytes = snapshot.getRxBytes() - lastSnapshot.getRxBytes();
                long txBytes = snapshot.getTxBytes() - lastSnapshot.getTxBytes();

                // 两个差值都大于0时才记录
                if (txBytes > 0 && rxBytes > 0) {

                    wifiSnapshot.setRxBytes(rxBytes);

                    wifiSnapshot.setTxBytes(txBytes);
                }
            }
            lastSnapshot = snapshot;
        }
    }

    /**
     * 重置流量数据
     */
    public void reset() {
        // Zeroes both holders and drops the baseline, so the next update starts a new baseline
        // instead of producing a delta.
        if (mobileSnapshot != null) {
            mobileSnapshot.setRxBytes(0);
            mobileSnapshot.setTxBytes(0);
        }

        if (wifiSnapshot != null) {
            wifiSnapshot.setRxBytes(0);
            wifiSnapshot.setTxBytes(0);
        }

        lastSnapshot = null;
    }

}
