package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statserver.StatServer;

/**
 * What the tests of the jobs share: the stub server in this process, an app with the key in its
 * manifest, init as an app calls it, and the event lines that the trace file holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingHarness {
	static final String KEY = "testkey";
	StatServer server;
	Application app;

	@Before
	public void startServer() throws Exception {
		server = new StatServer(0);
		System.setProperty("com.taobao.statistic.server", server.getUrl());
		app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("com.taobao.statistic.appkey", KEY);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@After
	public void shutDown() {
		while (SyncController.getInstance().getExitLockCount() > 0) {
			TBS.uninit();
		}
		SessionManager.setUploadDisabled(false);
		server.stop();
	}

	/**
	 * Sets the key, inits and waits for the time sync.
	 */
	void start() throws Exception {
		TBS.setKey(KEY, "secret");
		assertEquals(0, TBS.init(app, null));
		waitFor("the time sync", () -> NetworkTimestamp.getInstance().isSynced());
	}

	/**
	 * Sets the key and inits with the server at a port where none listens; returns the port.
	 */
	int startWithTheServerDown() throws Exception {
		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("com.taobao.statistic.server", "http://127.0.0.1:" + free.getLocalPort());
		TBS.setKey(KEY, "secret");
		assertEquals(0, TBS.init(app, null));
		return free.getLocalPort();
	}

	/**
	 * The whole trace file, once a marker event tracked now has reached it behind the events
	 * tracked before.
	 */
	String traces() throws Exception {
		TBS.trackEvent("Marker", 65000, null, null, null);
		waitFor("the marker event", () -> {
			TBS.flush();
			return NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile()).contains("||65000||");
		});
		return NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile());
	}

	/**
	 * The events written since the last call, each as "page id value1 value2 value3 args".
	 */
	List<String> events() throws Exception {
		String traces = traces();
		NDKIIPLayer.ClearTracePackage(NDKIIPLayer.GetTraceFile(), traces);
		List<String> events = new ArrayList<String>();
		for (String line : traces.split("\n")) {
			String[] fields = line.split("\\|\\|", -1);
			if (!fields[2].equals("65000")) {
				events.add(String.join(" ", Arrays.copyOfRange(fields, 1, 7)).trim());
			}
		}
		return events;
	}

	/**
	 * Each event matches its pattern, in order.
	 */
	static void assertEvents(List<String> events, String... patterns) {
		assertEquals(events.toString(), patterns.length, events.size());
		for (int i = 0; i < patterns.length; i++) {
			assertTrue(events.get(i) + " !~ " + patterns[i], events.get(i).matches(patterns[i]));
		}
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

	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
