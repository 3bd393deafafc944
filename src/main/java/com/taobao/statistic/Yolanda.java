package com.taobao.statistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taobao.statistic.util.ConfigReader;

import java.io.File;

/**
 * The upload service, started at the last uninit. Mode 0 uploads the trace file named by
 * "filename" and empties it on success; mode 1 uploads the lines in "tracesbuffer" with the session
 * id in "sessionstring". It stops itself when done.
 */
public class Yolanda extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				String appKey = ConfigReader.getAppKey(Yolanda.this);
				if (intent.getIntExtra("startservicemode", 0) == 1) {
					EventUploader.getInstance().send(Yolanda.this, appKey, intent.getStringExtra("sessionstring"),
							intent.getStringArrayListExtra("tracesbuffer"));
				} else {
					EventUploader.getInstance().sendFile(Yolanda.this, appKey, "",
							new File(getFilesDir(), intent.getStringExtra("filename")));
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
