/*
 * Checks store rules directly, without init. Trace lines are held in memory before reaching the
 * file, a line beyond the configured limits is not kept, and clearing removes only the text that
 * was read. Traffic counters count differences from a baseline that each reset discards. A timing
 * reset waits for a count already under way on the same instance.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.statistic.library.traffic.TrafficCounter;
import com.taobao.statistic.library.traffic.TrafficSnapshot;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	@Test
	public void theTraceStoreHoldsCapsAndEmptiesWhatWasSent() {
		NDKIIPLayer.java_side_init(RuntimeEnvironment.getApplication());
		NDKIIPLayer.Init(8L, 12L, "pkg", "rules.trace");
		File file = NDKIIPLayer.GetTraceFile();
		// The line is only held at first, so the file is still empty. The package size counts the
		// line plus its newline: 2 + 1 = 3.
		NDKIIPLayer.AddTrace("ab");
		assertEquals(0L, file.length());
		assertEquals(3L, NDKIIPLayer.GetTracePackageSize());
		NDKIIPLayer.AddTrace("cdefg");
		// Reading returns both held lines, each ending in a newline.
		assertEquals("ab\ncdefg\n", NDKIIPLayer.ReadTracePackage(file));
		NDKIIPLayer.AddTrace("hijklmn");
		NDKIIPLayer.Flush();
		// With these limits, "hijklmn" is not kept, even after Flush.
		assertEquals("ab\ncdefg\n", NDKIIPLayer.ReadTracePackage(file));
		String sent = NDKIIPLayer.ReadTracePackage(file);
		NDKIIPLayer.Uninit();
		NDKIIPLayer.AddTrace("x");
		// Only the text read earlier is removed, so the "x" added after that read survives.
		NDKIIPLayer.ClearTracePackage(file, sent);
		assertEquals("x\n", NDKIIPLayer.ReadTracePackage(file));
	}

	@Test
	public void trafficCountsPositiveDifferencesFromTheSharedBaseline() {
		TrafficCounter counter = new TrafficCounter();
		// The first snapshot only sets the baseline, so nothing is counted.
		counter.updateMobile(snapshot(1000, 400));
		assertEquals(0L, counter.getMobileRxBytes());
		// 1500 - 1000 = 500 received and 600 - 400 = 200 sent, 700 in total.
		counter.updateMobile(snapshot(1500, 600));
		assertEquals(500L, counter.getMobileRxBytes());
		assertEquals(200L, counter.getMobileTxBytes());
		assertEquals(700L, counter.getMobileTotalBytes());
		// The first Wi-Fi snapshot counts nothing. The next one adds (1600 - 1500) + (1000 - 900)
		// = 200.
		counter.updateWifi(snapshot(1500, 900));
		assertEquals(0L, counter.getWifiTotalBytes());
		counter.updateWifi(snapshot(1600, 1000));
		assertEquals(200L, counter.getWifiTotalBytes());
		// After reset, the next snapshot is again a new baseline, even at 5000.
		counter.reset();
		counter.updateWifi(snapshot(5000, 5000));
		assertEquals(0L, counter.getWifiTotalBytes());
	}

	@Test
	public void aTimingResetWaitsForACountUnderWay() throws Exception {
		TimingStats stats = TimingStats.getInstance();
		stats.reset();
		Thread reset = new Thread(stats::reset);
		// Holding the monitor of stats blocks the reset thread. The counts therefore stay at 1 and
		// 1 until the block ends, after which the reset zeroes them.
		synchronized (stats) {
			stats.onStart();
			stats.onComplete();
			reset.start();
			reset.join(200);
			assertTrue(stats.getSummary().startsWith("Start:1,Comp:1,"));
		}
		reset.join();
		assertTrue(stats.getSummary().startsWith("Start:0,Comp:0,"));
	}

	private static TrafficSnapshot snapshot(long rx, long tx) {
		TrafficSnapshot snapshot = new TrafficSnapshot();
		snapshot.setRxBytes(rx);
		snapshot.setTxBytes(tx);
		return snapshot;
	}
}
