/*
 * A plain holder of two byte counts, both 0 until set; getTotalBytes adds them on each call, so rx
 * 300 and tx 200 give 500.
 */
package com.taobao.statistic.library.traffic;

/**
 * 流量快照: received and sent bytes.
 */
public class TrafficSnapshot {

    private long rxBytes = 0;

    private long txBytes = 0;

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public long getTotalBytes() {
        return rxBytes + txBytes;
    }
}
