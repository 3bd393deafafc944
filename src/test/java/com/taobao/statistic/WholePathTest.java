package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statserver.StatServer;

@RunWith(RobolectricTestRunner.class)
public class WholePathTest {
	private StatServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new StatServer(0);
		System.setProperty("com.taobao.statistic.server", server.getUrl());
		app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("com.taobao.statistic.appkey", "testkey");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void eventsReachTheServerThroughTheUploadService() throws Exception {
		SyncController controller = SyncController.getInstance();
		controller.setUserInfo("testkey", "secret");
		controller.setContext(app);
		assertEquals(0, controller.init(null));
		waitFor("the time sync", () -> NetworkTimestamp.getInstance().isSynced());

		controller.enterPage("MainActivity", "Home");
		controller.trackEvent("Home", 19999, "a", "b", "c");
		controller.trackActionStart("Home", "Pay", "Submit");
		controller.uninit();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(0, intent.getIntExtra("startservicemode", -1));
		Robolectric.buildService(Yolanda.class, intent).create().startCommand(0, 1);
		waitFor("the upload", () -> server.lines.size() >= 9);

		List<String> ids = new ArrayList<String>();
		for (String line : server.lines) {
			String[] fields = line.split("\\|\\|");
			assertEquals("testkey", fields[0].split(" ")[0]);
			ids.add(fields[2]);
		}
		Collections.sort(ids);
		assertEquals("[1002, 1004, 1009, 1010, 19999, 2001, 2003, 2101, 4007]", ids.toString());
	}
}
