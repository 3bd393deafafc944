/*
 * Callback that gets the new access type and subtype when the connection changes.
 */
package com.taobao.statistic.library.connection;

import android.content.Context;

/**监听网络连接变化
 */
public interface OnConnectionChangeListener{
	public void onConnectionChange(Context context, String access, String accessSubType);
}
