/*
 * Checks that an uncaught exception on a worker thread becomes one trace line. The line holds the
 * exception text, the recent events and the thread name. The same throwable also reaches both the
 * listener given to enableCrashHandler and the default handler that was installed before it.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrashHandlerTest extends TrackingHarness {

	@Test
	public void aCrashIsRecordedWithTheRecentEventsAndHandedOn() throws Exception {
		start();
		TBS.trackUserId("u1");
		// This clears the file, yet the recent-event history still holds u1 and the marker event,
		// which is why they appear in the crash line.
		events();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		List<Throwable> told = new ArrayList<Throwable>();
		// This handler is installed before enableCrashHandler, so it is the one the crash gets
		// handed on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		try {
			TBS.enableCrashHandler(null, (thread, ex) -> told.add(ex), 0, 1, "Page_Crash", 2);
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			worker.start();
			worker.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		String traces = NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile());
		// The expected line is the crash event (id 1) with the exception text, then the recent
		// events joined with ";", then the thread name "worker".
		assertTrue(traces, traces.matches("\\d+\\|\\|Page_Crash\\|\\|1\\|\\|java.lang.IllegalStateException: boom\\|\\|"
				+ "\\d+\\|\\|Page_UserTrack\\|\\|4002\\|\\|u1.*;.*\\|\\|65000\\|\\|.*\\|\\|worker\\|\\|\n"));
		assertEquals("boom", told.get(0).getMessage());
		assertEquals(told, handedOn);
	}
}
