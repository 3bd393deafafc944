package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.taobao.statistic.Yolanda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import statserver.StatServer;

/**
 * The host that runs the example: Robolectric stands in for the device, and the stub server for
 * the statistics server unless -Dcom.taobao.statistic.server names a running one.
 * Run with: mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        StatServer server = null;
        if (System.getProperty("com.taobao.statistic.server") == null) {
            server = new StatServer(0);
            System.setProperty("com.taobao.statistic.server", server.getUrl());
        }
        // The key in the app's manifest, which the upload service reads.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.taobao.statistic.appkey", "demo-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        ActivityController<DemoActivity> activity = Robolectric.buildActivity(DemoActivity.class).setup();
        activity.get().payButton.performClick();
        activity.pause().stop().destroy();

        // Android would start the upload service that the library asked for; run it here.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<Yolanda> service = Robolectric.buildService(Yolanda.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (server != null) {
            System.out.println("The server received " + server.lines.size() + " lines.");
            server.stop();
        }
    }
}
