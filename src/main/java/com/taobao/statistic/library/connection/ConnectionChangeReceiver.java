/*
 * Tracks the network connection and passes its access type and subtype to registered listeners.
 * Listeners should be added before init, which records the current state and reports it to them at
 * once. Later broadcasts notify only while connected, and only when the state differs from the
 * last one recorded.
 */
package com.taobao.statistic.library.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.statistic.StatLogger;
import com.taobao.statistic.util.ConnectionUtils;

import java.util.Vector;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private Vector<OnConnectionChangeListener> listeners = new Vector<OnConnectionChangeListener>();
	private String[] lastConnectionInfo = null;
	public ConnectionChangeReceiver addListener(OnConnectionChangeListener listener) {
		if (listener != null) {
			// Duplicates are skipped, so a listener added twice is still called once per change.
			int index = listeners.indexOf(listener);
			if (index == -1) {
				listeners.add(listener);
			}
		}
		return this;
	}

	public void init(final Context context) {
		if (context != null) {
			lastConnectionInfo = ConnectionUtils.getConnectionInfo(context);
			if (lastConnectionInfo != null) {// 监听器第一次启动之后进行初始化调用将当前状态直接返回给调用者
				for (OnConnectionChangeListener listener : listeners) {
					listener.onConnectionChange(context, lastConnectionInfo[0], lastConnectionInfo[1]);
				}
			}
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (context != null && ConnectionUtils.isConnected(context)) {
			String[] connectionInfo = ConnectionUtils.getConnectionInfo(context);
			// Index 0 is compared as the access type and index 1 as the subtype, and a null last
			// state always counts as a change.
			if (connectionInfo!=null&&(lastConnectionInfo == null || !lastConnectionInfo[0].equals(connectionInfo[0]) || !lastConnectionInfo[1].equals(connectionInfo[1]))) {// 只有连接状态发生改变的时候才通知监听器
				StatLogger.debug("onConnectionChange", "Access:" + connectionInfo[0]+"  Access_SubType:"+connectionInfo[1]);
				for (OnConnectionChangeListener listener : listeners) {
					listener.onConnectionChange(context, connectionInfo[0], connectionInfo[1]);
				}
				// Saved after notifying, so the next broadcast is compared with the state just
				// reported.
				lastConnectionInfo = connectionInfo;
			}
		}
	}
}
