/*
 * Checks when trace lines leave the device. uploadPending sends the package with the key and
 * session and then empties it. disableUpload and disableUploadService stop sending and starting
 * the service. Uninit starts the upload service only when the last exit lock goes: mode 0 names
 * the trace file, and mode 1 carries the held lines when time never synced. Also checks which
 * device details go into the upload's "base" field.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.taobao.statistic.util.ConfigReader;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadTest extends TrackingHarness {

	@Test
	public void uploadPendingSendsThePackageAndEmptiesIt() throws Exception {
		start();
		TBS.trackUserId("u1");
		// traces() makes sure the u1 line is in the file before the upload starts.
		traces();
		TBS.uploadPending();
		// The upload is complete once the package size drops to 0.
		waitFor("the upload", () -> NDKIIPLayer.GetTracePackageSize() == 0);
		// The first received line is the 1002 start event, so u1 is the second. Each line is
		// prefixed with the key and a space.
		assertTrue(server.lines.get(1).startsWith(KEY + " "));
		assertTrue(server.lines.get(1).endsWith("||Page_UserTrack||4002||u1||-||-||"));
		assertEquals(SessionManager.getInstance().getSessionId(), server.uploads.get(0).get("session"));
	}

	@Test
	public void disableUploadSendsNothingAndStartsNoService() throws Exception {
		start();
		// Events are still written to the file, but nothing is sent and no service is started.
		TBS.disableUpload();
		TBS.trackUserId("u1");
		traces();
		TBS.uploadPending();
		TBS.uninit();
		assertTrue(NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile()).contains("||4002||u1||"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, server.lines.size());
	}

	@Test
	public void disableUploadServiceStartsNoServiceAtUninit() throws Exception {
		start();
		TBS.disableUploadService();
		TBS.uninit();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void flushWritesOutWhatIsHeld() throws Exception {
		start();
		traces();
		long written = NDKIIPLayer.GetTraceFile().length();
		TBS.trackUserId("u1");
		// The new line is counted in the package size before it reaches the file, and flush makes
		// the file length equal that size.
		waitFor("the held line", () -> NDKIIPLayer.GetTracePackageSize() > written);
		assertEquals(written, NDKIIPLayer.GetTraceFile().length());
		TBS.flush();
		assertEquals(NDKIIPLayer.GetTracePackageSize(), NDKIIPLayer.GetTraceFile().length());
	}

	@Test
	public void uninitWithAnExitLockLeftKeepsTracking() throws Exception {
		start();
		// The second init adds a second exit lock, so one uninit leaves tracking on and starts no
		// service.
		TBS.init(app, null);
		TBS.uninit();
		assertTrue(TBS.isEnabled());
		assertNull(shadowOf(app).getNextStartedService());
		TBS.trackUserId("u2");
		assertTrue(events().contains("Page_UserTrack 4002 u2 - -"));
	}

	@Test
	public void lastUninitSendsShutdownEventsAndStartsTheServiceOnTheFile() throws Exception {
		start();
		TBS.enterPage("MainActivity", "Home");
		events();
		// The last uninit writes 1010, 1004 for the still-open Home page, and 4007, then starts
		// the service in mode 0 on "resource.config".
		TBS.uninit();
		waitFor("the shutdown events", () -> {
			String traces = NDKIIPLayer.ReadTracePackage(NDKIIPLayer.GetTraceFile());
			return traces.contains("||Page_UsertrackUninitPage||1010||") && traces.contains("||Page_Home||1004||1||")
					&& traces.contains("||Page_UsertrackUninitPage||4007||");
		});
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(0, intent.getIntExtra("startservicemode", -1));
		assertEquals("resource.config", intent.getStringExtra("filename"));
	}

	@Test
	public void unsyncedUninitHandsTheHeldLinesToTheService() throws Exception {
		// With time never synced, uninit hands the held lines and session id to the service in
		// mode 1. Their time field is 0.
		startWithTheServerDown();
		TBS.trackUserId("u1");
		String sessionId = SessionManager.getInstance().getSessionId();
		TBS.uninit();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(1, intent.getIntExtra("startservicemode", -1));
		assertEquals(sessionId, intent.getStringExtra("sessionstring"));
		List<String> held = intent.getStringArrayListExtra("tracesbuffer");
		assertTrue(held.toString(), held.contains("0||Page_UserTrack||4002||u1||-||-||"));

		System.setProperty("com.taobao.statistic.server", server.getUrl());
		// Started with a live server, the service uploads every held line under the same session.
		Robolectric.buildService(Yolanda.class, intent).create().startCommand(0, 1);
		waitFor("the upload", () -> server.lines.size() == held.size());
		assertEquals(sessionId, server.uploads.get(0).get("session"));
	}

	@Test
	public void uploadCarriesTheDeviceDetails() throws Exception {
		// With the permission granted, the IMEI and IMSI are included. An empty operator name
		// becomes "-", and the resolution puts the larger side first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("imei-1");
		shadowOf(telephony).setSubscriberId("imsi-1");
		shadowOf(telephony).setNetworkOperatorName("");
		start();
		traces();
		TBS.uploadPending();
		waitFor("the upload", () -> server.uploads.size() == 1);
		JSONObject base = new JSONObject(server.uploads.get(0).get("base"));
		assertEquals(ConfigReader.getDeviceId(app), base.getString("device_id"));
		assertEquals("imei-1", base.getString("imei"));
		assertEquals("imsi-1", base.getString("imsi"));
		assertEquals("-", base.getString("carrier"));
		assertEquals("1.0.26", base.getString("sdk_version"));
		String[] resolution = base.getString("resolution").split("\\*");
		assertTrue(Integer.parseInt(resolution[0]) >= Integer.parseInt(resolution[1]));
	}

	@Test
	public void withoutPhonePermissionTheUploadHasNoDeviceDetails() throws Exception {
		// Without phone-state permission, "base" is sent as an empty string.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		start();
		traces();
		TBS.uploadPending();
		waitFor("the upload", () -> server.uploads.size() == 1);
		assertEquals("", server.uploads.get(0).get("base"));
	}
}
