/*
 * Keeps the offset between a server clock and the device clock. startSync launches one SyncThread,
 * which fetches the timestamp URL, reads data.t from a success response and stores the difference.
 * Failed tries back off from 1 second, doubling each time, until the thread gives up and disables
 * SyncController. Until a sync succeeds, isSynced is false, getServerTime returns 0 and
 * getFormattedTime returns an empty string, and callers use that state to divert events to
 * DelayEventItemPool. On success, the registered listener's flush runs on the sync thread.
 */
package com.taobao.statistic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import com.taobao.statistic.library.ResponseParser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络时间戳
 * 
 */
final class NetworkTimestamp {
	private static volatile NetworkTimestamp instance = null;
	private long timeOffset;
	private EventFlushListener listener;
	private boolean synced;
	private boolean syncStarted;
	/**
	 * 同步线程
	 */
	private SyncThread syncThread;

	private static ReentrantLock instanceLock = new ReentrantLock();

	/**
	 * Formats in GMT+8, set in the constructor, whatever the device's own time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private NetworkTimestamp() {
		timeOffset = 0;
		listener = null;
		synced = false;
		syncStarted = false;
		syncThread = null;

		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	}

	/**
	 * 重置单例
	 */
	public static void reset() {
		// Dropping the singleton does not stop a running SyncThread, which keeps writing into the
		// old instance.
		instance = null;
	}
	/**
	 * 同步状态
	 */
	boolean isSynced() {
		return synced;
	}

	void setListener(EventFlushListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置状态
	 */
	void setSyncStopped(boolean stopFlag) {
		if (syncThread != null) {
			syncThread.setStopped(stopFlag);
		}
	}

	/**
	 * syncStarted is never cleared, so later calls on the same instance do nothing, even after the
	 * thread has ended.
	 */
	void startSync() {
		
		StatLogger.debug("NetworkTimestamp", "isSyncTimestampThreadStarted:"
				+ syncStarted);

		if (!syncStarted) {
			syncThread = new SyncThread();
			syncThread.setPriority(Thread.NORM_PRIORITY);
			syncThread.start();
			syncStarted = true;
		}
	}

	/**
	 * Singleton
	 */
	static NetworkTimestamp getInstance() {

		if (null == instance)
			try {
				instanceLock.lock();
				if (null == instance)
					instance = new NetworkTimestamp();
			} finally {
				instanceLock.unlock();
			}
		return instance;
	}

	/**
	 * apply a timestamp from server
	 */
	private void applyServerTime(long serverTime) {	
		// A value at or below this fixed threshold is ignored, leaving the offset and the synced
		// flag unchanged.
		if (serverTime > 1322100238899L) {
			StatLogger.debug("Timestamp", "" + serverTime);
			// The offset is server time minus local time; if the server is 1000 ms ahead, the
			// offset is +1000, which getServerTime adds to local time.
			timeOffset = (serverTime - System.currentTimeMillis());
			synced = true;

			if (listener != null)
				listener.flush();
		}
	}

	/**
	 * get current time
	 */
	long getServerTime() {
		if (synced)
			return System.currentTimeMillis() + timeOffset;
		return 0L;
	}

	/**
	 * get formatted time
	 */
	String getFormattedTime() {
		if (synced) {
			Date date = new Date(System.currentTimeMillis() + timeOffset);
			String formatedTime = dateFormat.format(date);
			return formatedTime;
		}
		return "";
	}

	/**
	 * 同步线程
	 */
	class SyncThread extends Thread {

		private final String url = UrlProvider.getTimestampUrl();
		/**
		 * 参数列表
		 */
		private HttpParams params = null;
		/**
		 * 客户端
		 */
		private HttpClient client = null;
		/**
		 * 请求
		 */
		private HttpGet request = null;
		/**
		 * 数据内容
		 */
		private HttpEntity entity = null;
		/**
		 * 重试延时 1000ms
		 */
		private int retryDelay = 1000;
		/**
		 * 停止同步
		 */
		private boolean stopped = false;

		public SyncThread() {
			params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			client = new DefaultHttpClient(params);
			request = new HttpGet(url);
			StatLogger.debug("TimestampUrl", url);
		}

		/**
		 * 停止
		 */
		public void setStopped(boolean stopped) {
			// stopped is checked only at the top of the loop, so a call made during a request or a
			// sleep takes effect after it.
			this.stopped = stopped;
		}
		
		@Override
		public void run() {
			StatLogger.debug("SyncTimestampThread", "Run");

			while (!stopped) {
				try {
					HttpResponse response = client.execute(request);
					// Any 200 response ends the loop through the break below, even when the body
					// is empty or lacks data.t, and then no retry follows. Other statuses and
					// IOExceptions fall through to the backoff.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						entity = response.getEntity();
						if (entity.getContentLength() > 0L) {
							InputStream inputStream = entity.getContent();
							if (inputStream != null) {
								// The buffer is sized from Content-Length, and the body is read
								// fully before it is decoded as UTF-8.
								byte[] dataBuffer = new byte[(int) entity
										.getContentLength()];
								new DataInputStream(inputStream).readFully(dataBuffer);
								if (dataBuffer != null) {
									String content = new String(dataBuffer,
											0, dataBuffer.length, "UTF-8");
									if (ResponseParser
											.isSuccessResponse(content)) {
										JSONObject responseObject = null;
										JSONObject dataObject = null;

										try {
											responseObject = new JSONObject(
													content);
										} catch (JSONException e) {
											e.printStackTrace();
											responseObject = null;
										}
										if ((responseObject != null)
												&& (responseObject
														.has("data"))) {
											try {
												dataObject = responseObject
														.getJSONObject("data");
											} catch (JSONException e) {
												e.printStackTrace();
												dataObject = null;
											}
											if ((dataObject != null)
													&& (dataObject
															.has("t"))) {
												// If getString throws, the local time is applied
												// instead, which passes the threshold, gives an
												// offset near zero and still marks the clock synced.
												long serverTimestamp = System
														.currentTimeMillis();
												try {
													serverTimestamp = Long
															.parseLong(dataObject
																	.getString("t"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
												applyServerTime(serverTimestamp);

												StatLogger.debug(
														"getTimestamp",
														"Success");
											}
										}
									}
								}
							}
						}

						break;
					} else {
						StatLogger.debug("GET", "Bad Request!");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					StatLogger.debug("SyncTimestampThread", 
							"Sleep " + retryDelay);
					sleep(retryDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Sleeps run 1000, 2000, 4000, 8000, 16000, 32000 and 64000 ms; only after the
				// 64000 ms sleep does the delay exceed 32000, so SyncController is disabled after
				// seven failed tries.
				if (retryDelay > 32000) {
					SyncController.getInstance().setEnabled(false);
					break;
				}
				retryDelay *= 2;// retry interval
			}
			
			// Reached by every exit from the loop; clearing syncThread makes setSyncStopped do
			// nothing afterwards.
			client.getConnectionManager().shutdown();
			syncThread = null;
		}
	}
}
