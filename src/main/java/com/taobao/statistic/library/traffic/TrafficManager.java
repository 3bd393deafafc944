/*
 * A lazily created singleton that owns one TrafficCounter from construction on; each getter reads
 * the matching figure straight from that counter, so the values are only as current as the
 * counter's last update.
 */
package com.taobao.statistic.library.traffic;

/**
 * 流量管理器: its own counter, which TrafficMonitor updates, read per network.
 */
public class TrafficManager {

    private static TrafficManager instance = null;

    private TrafficCounter counter = new TrafficCounter();

    public static synchronized TrafficManager getInstance() {
        if (instance == null) {
            instance = new TrafficManager();
        }
        return instance;
    }

    /**
     * Clears only the static reference: the next getInstance makes a new manager with a new
     * counter, while holders of the old one keep it and its counter.
     */
    public void release() {
        instance = null;
    }

    public TrafficCounter getCounter() {
        return counter;
    }

    public long getMobileBytes() {
        return counter.getMobileTotalBytes();
    }

    public long getWifiBytes() {
        return counter.getWifiTotalBytes();
    }

    public long getMobileRxBytes() {
        return counter.getMobileRxBytes();
    }

    public long getMobileTxBytes() {
        return counter.getMobileTxBytes();
    }

    public long getWifiRxBytes() {
        return counter.getWifiRxBytes();
    }

    public long getWifiTxBytes() {
        return counter.getWifiTxBytes();
    }
}
