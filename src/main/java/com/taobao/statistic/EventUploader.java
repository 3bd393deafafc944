package com.taobao.statistic;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.statistic.library.ResponseParser;
import com.taobao.statistic.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 日志上传: writes each event's log line into the trace store and sends the trace package to the
 * statistics server.
 */
class EventUploader {
	private static EventUploader instance = null;
	private volatile HttpPost request = null;

	static synchronized EventUploader getInstance() {
		if (instance == null) {
			instance = new EventUploader();
		}
		return instance;
	}

	static void release() {
		instance = null;
	}

	/**
	 * One line: server time, page, event id, the three values and the args split by ",", each
	 * field split by "||". Null where the event has no page.
	 */
	static String formatLog(String page, int eventId, String arg1, String arg2, String arg3, String[] args) {
		if (StringUtils.isEmpty(page)) {
			return null;
		}
		String joinedArgs = args == null ? "" : TextUtils.join(",", args);
		return NetworkTimestamp.getInstance().getServerTime() + "||" + page + "||" + eventId + "||" + arg1
				+ "||" + arg2 + "||" + arg3 + "||" + joinedArgs;
	}

	void upload(String page, int eventId, String arg1, String arg2, String arg3, String[] args) {
		String log = formatLog(ConfigManager.getInstance().resolvePage(page), eventId, arg1, arg2, arg3, args);
		if (log != null) {
			NDKIIPLayer.AddTrace(log);
		}
		if (DeviceConfig.isDebugMode()) {
			TimingStats.getInstance().onDoComplete();
		}
	}

	/**
	 * Writes what the trace store holds into its file; every caller passes false, and the flag
	 * changes nothing.
	 */
	void upload(boolean uploadNow) {
		NDKIIPLayer.Flush();
	}

	/**
	 * Sends the trace package now, off the caller's thread, and empties it on success.
	 */
	void uploadEvents() {
		final Context context = ConfigManager.getInstance().getContext();
		final String sessionId = SessionManager.getInstance().getSessionId();
		NDKIIPLayer.Flush();
		final File file = NDKIIPLayer.GetTraceFile();
		if (context != null && file != null && !SessionManager.isUploadDisabled()) {
			new Thread() {
				@Override
				public void run() {
					sendFile(context, DeviceConfig.ConfigStrings.getAppKey(), sessionId, file);
				}
			}.start();
		}
	}

	/**
	 * Sends the lines of a trace file and empties it of them on success.
	 */
	boolean sendFile(Context context, String appKey, String sessionId, File file) {
		String content = NDKIIPLayer.ReadTracePackage(file);
		if (content.length() == 0) {
			return false;
		}
		boolean sent = send(context, appKey, sessionId, Arrays.asList(content.split("\n")));
		if (sent) {
			NDKIIPLayer.ClearTracePackage(file, content);
		}
		return sent;
	}

	/**
	 * Posts the app key, the session id, the device's details and the log lines; true when the
	 * server answers success. Nothing is sent while uploads are disabled.
	 */
	boolean send(Context context, String appKey, String sessionId, List<String> logs) {
		if (SessionManager.isUploadDisabled()) {
			return false;
		}
		TimingStats.getInstance().onTaskStart();
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("appkey", appKey));
			form.add(new BasicNameValuePair("session", sessionId));
			JSONObject base = BaseParameter.buildBaseParams(context);
			form.add(new BasicNameValuePair("base", base == null ? "" : base.toString()));
			form.add(new BasicNameValuePair("logs", TextUtils.join("\n", logs)));
			request = new HttpPost(UrlProvider.getUploadUrl());
			request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(request);
			return ResponseParser.isSuccessResponse(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			StatLogger.debug("EventUploader", "send failed: " + e);
			return false;
		} finally {
			request = null;
			client.getConnectionManager().shutdown();
			TimingStats.getInstance().onTaskComplete();
		}
	}

	/**
	 * Stops a send still under way.
	 */
	void cancelUpload() {
		HttpPost current = request;
		if (current != null) {
			current.abort();
		}
	}
}
