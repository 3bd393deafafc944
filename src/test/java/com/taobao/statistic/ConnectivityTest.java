/*
 * Follows a connection change from the system broadcast to the stored access type, the traffic
 * monitor and the network list. It also checks that tracking is off until init completes, and that
 * events tracked while it is switched off are not written.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.taobao.statistic.library.traffic.TrafficMonitor;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectivityTest extends TrackingHarness {

	@Test
	public void aConnectionChangeReachesConfigAndTraffic() throws Exception {
		start();
		// Before the change, Robolectric's default active network is not Wi-Fi, so the access type
		// reads "2G/3G".
		assertEquals("2G/3G", field(null, DeviceConfig.ConfigStrings.class, "accessType"));
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection so that TBS.getNetworks, which lists type names, can
		// report "WIFI".
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(wifi, "WIFI");
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// The receivers run only once the main looper is idled.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wi-Fi", field(null, DeviceConfig.ConfigStrings.class, "accessType"));
		assertEquals("Wi-Fi", field(TrafficMonitor.getInstance(), TrafficMonitor.class, "networkType"));
		assertTrue(Arrays.asList(TBS.getNetworks()).contains("WIFI"));
	}

	@Test
	public void theTrackingSwitch() throws Exception {
		// Calling setEnabled on the controller before init still leaves TBS.isEnabled false.
		SyncController.getInstance().setEnabled(true);
		assertFalse(TBS.isEnabled());
		start();
		assertTrue(TBS.isEnabled());
		// An event tracked while tracking is off is dropped, not held, so only "kept" reaches the
		// file.
		TBS.setEnabledUnchecked(false);
		TBS.trackUserId("dropped");
		TBS.setEnabledUnchecked(true);
		TBS.trackUserId("kept");
		assertEvents(events(), "Page_UsertrackInitPage 1002 - - -", "Page_UserTrack 4002 kept - -");
	}
}
