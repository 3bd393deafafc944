/*
 * Logs a page, an event and an action, shuts tracking down, runs the upload service it started,
 * and checks the app key and id of each line the stub server got.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WholePathTest extends TrackingHarness {

	@Test
	public void eventsReachTheServerThroughTheUploadService() throws Exception {
		start();
		TBS.enterPage("MainActivity", "Home");
		TBS.trackEvent("Home", 19999, "a", "b", "c");
		TBS.trackActionStart("Home", "Pay", "Submit");
		TBS.uninit();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(0, intent.getIntExtra("startservicemode", -1));
		Robolectric.buildService(Yolanda.class, intent).create().startCommand(0, 1);
		// Nine lines are expected, one per id listed below, so the wait ends once that many
		// arrive.
		waitFor("the upload", () -> server.lines.size() >= 9);

		List<String> ids = new ArrayList<String>();
		for (String line : server.lines) {
			String[] fields = line.split("\\|\\|");
			assertEquals(KEY, fields[0].split(" ")[0]);
			ids.add(fields[2]);
		}
		// Sorting removes any dependence on upload order; it compares strings, so 19999 sorts
		// before 2001.
		Collections.sort(ids);
		assertEquals("[1002, 1004, 1009, 1010, 19999, 2001, 2003, 2101, 4007]", ids.toString());
	}
}
