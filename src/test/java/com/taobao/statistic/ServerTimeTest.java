package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;

import statserver.StatServer;

public class ServerTimeTest extends TrackingHarness {

	@Test
	public void eventsBeforeTheSyncAreHeldAndGoOutAfterIt() throws Exception {
		int port = startWithTheServerDown();
		TBS.trackUserId("u1");
		TBS.flush();
		assertFalse(NetworkTimestamp.getInstance().isSynced());
		assertEquals("", NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile()));
		assertEquals(2, DelayEventItemPool.getInstance().collectLogs().size());

		StatServer late = new StatServer(port);
		try {
			waitFor("the time sync", () -> NetworkTimestamp.getInstance().isSynced());
			assertEvents(events(), "Page_UsertrackInitPage 1002 - - -", "Page_UserTrack 4002 u1 - -");
			assertEquals(null, DelayEventItemPool.getInstance().collectLogs());
		} finally {
			late.stop();
		}
	}

	@Test
	public void serverTimeAndLogLines() throws Exception {
		assertEquals(0L, NetworkTimestamp.getInstance().getServerTime());
		assertEquals("", NetworkTimestamp.getInstance().getFormattedTime());
		assertEquals(null, EventUploader.formatLog("", 1, "a", "b", "c", null));
		start();
		String line = EventUploader.formatLog("Page_A", 7, "a", "b", "c", new String[] { "x=1", "y=2" });
		assertEquals("Page_A||7||a||b||c||x=1,y=2", line.substring(line.indexOf("||") + 2));
		assertEquals(System.currentTimeMillis(), Long.parseLong(line.substring(0, line.indexOf("||"))), 1000);
	}
}
