package com.taobao.statistic.internal.tools;

import com.taobao.statistic.TraceRecorder;

public class TraceCleaner {

    /**
     * Clears the recorded traces, for an internal client that starts from none.
     */
    public static void clean() {
        TraceRecorder.getInstance().flushTraces();
    }
}
