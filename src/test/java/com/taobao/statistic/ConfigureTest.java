/*
 * Checks how setup calls are answered. init returns a code and also hands it to the listener, and
 * each successful init adds one exit lock. The first start is told apart from later ones by the
 * stored start count. Channel, trace-file and logging settings take effect. Each case builds on
 * TrackingHarness, whose start() sets the key, inits and waits for the time sync.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.statistic.library.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConfigureTest extends TrackingHarness {

	@Test
	public void initReportsItsCodeAndCountsExitLocks() {
		List<Integer> told = new ArrayList<Integer>();
		// A null context gives 1 and an empty key gives 2. The listener receives the same code
		// that init returns.
		assertEquals(1, TBS.init(null, told::add));
		TBS.setKey("", "");
		assertEquals(2, TBS.init(app, told::add));
		TBS.setKey(KEY, "secret");
		assertEquals(0, TBS.init(app, told::add));
		assertEquals(0, TBS.init(app, told::add));
		assertEquals("[1, 2, 0, 0]", told.toString());
		// Only the two inits that returned 0 count as locks, so the failed ones add none.
		assertEquals(2, SyncController.getInstance().getExitLockCount());
	}

	@Test
	public void firstStartSends1002AndHolds1009ForTheFirstPage() throws Exception {
		start();
		// On a first start only 1002 is written. The 1009 is held back until a page is entered.
		assertEvents(events(), "Page_UsertrackInitPage 1002 - - -");
		TBS.enterPage("MainActivity", "Home");
		assertEquals("Page_UsertrackInitPage 1009 - - -", events().get(0));
	}

	@Test
	public void laterStartSends1003And1009() throws Exception {
		// A stored count of 1 makes this start count as a later one.
		app.getSharedPreferences("usertrackstartedcount", 0).edit().putInt("usertrackstartedcount", 1).commit();
		start();
		List<String> events = events();
		// The two start events are sorted first, because the assertion does not rely on the order
		// they arrive in.
		Collections.sort(events);
		assertEvents(events, "Page_UsertrackInitPage 1003 - - -", "Page_UsertrackInitPage 1009 - - -");
	}

	@Test
	public void settingsTakeEffect() throws Exception {
		// The channel is the text before "@". The tag keeps the whole string.
		TBS.setChannel("store@1001");
		assertEquals("store", DeviceConfig.getChannel());
		assertEquals("store@1001", DeviceConfig.getTag());
		TBS.setChannel("market");
		assertEquals("market", DeviceConfig.getChannel());

		TBS.setTraceFileName("traces.log");
		// The name "../elsewhere" does not replace "traces.log", as the check after start() shows.
		TBS.setTraceFileName("../elsewhere");
		StatLogger.setLogEnabled(false);
		TBS.commitSettings();
		assertTrue(StatLogger.isLogEnabled());
		TBS.enableWithSettings();
		assertTrue(Logger.isEnabled());
		assertTrue(DeviceConfig.isDebugMode());
		// Global switches are reset here so that later tests start from the defaults.
		DeviceConfig.setDebugMode(false);
		Logger.setEnabled(false);

		start();
		assertEquals("traces.log", NDKIIPLayer.GetTraceFile().getName());
	}
}
