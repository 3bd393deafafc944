/*
 * Covers the server-time sync that line timestamps depend on. Before the sync, events are kept in
 * DelayEventItemPool instead of the trace file. Once a late server answers, they are written and
 * the pool empties. Log lines are formatted as time||page||id||three values||args, and a time
 * answer delivered in two pieces must still be read.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import statserver.StatServer;

public class ServerTimeTest extends TrackingHarness {

	@Test
	public void eventsBeforeTheSyncAreHeldAndGoOutAfterIt() throws Exception {
		// No server listens on this port, so the sync cannot complete yet.
		int port = startWithTheServerDown();
		TBS.trackUserId("u1");
		TBS.flush();
		assertFalse(NetworkTimestamp.getInstance().isSynced());
		// Even after flush, the file stays empty while the time is unsynced.
		assertEquals("", NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile()));
		// The two held events are the 1002 start and the 4002 user id.
		assertEquals(2, DelayEventItemPool.getInstance().collectLogs().size());

		// A server on the same port lets the retrying sync succeed. The held events are then
		// written in order, and collectLogs returns null once the pool is empty.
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
		// Before any sync the server time is 0 and the formatted time is empty.
		assertEquals(0L, NetworkTimestamp.getInstance().getServerTime());
		assertEquals("", NetworkTimestamp.getInstance().getFormattedTime());
		// An empty page name produces no line at all.
		assertEquals(null, EventUploader.formatLog("", 1, "a", "b", "c", null));
		start();
		String line = EventUploader.formatLog("Page_A", 7, "a", "b", "c", new String[] { "x=1", "y=2" });
		// Args are joined with commas after the three values.
		assertEquals("Page_A||7||a||b||c||x=1,y=2", line.substring(line.indexOf("||") + 2));
		// The leading field is a millisecond time, within one second of the local clock.
		assertEquals(System.currentTimeMillis(), Long.parseLong(line.substring(0, line.indexOf("||"))), 1000);
	}

	@Test
	public void aTimeAnswerThatArrivesInTwoPiecesIsRead() throws Exception {
		// The answer is sent as its first 10 bytes, a 300 ms pause, then the rest. start() passes
		// only if the reader waits for the whole body before parsing.
		byte[] body = ("{\"ret\":[\"SUCCESS::time\"],\"data\":{\"t\":\"" + System.currentTimeMillis() + "\"}}").getBytes("UTF-8");
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/timestamp", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, 10);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write(body, 10, body.length - 10);
			out.close();
		});
		slow.start();
		try {
			System.setProperty("com.taobao.statistic.server", "http://127.0.0.1:" + slow.getAddress().getPort());
			start();
		} finally {
			slow.stop(0);
		}
	}
}
