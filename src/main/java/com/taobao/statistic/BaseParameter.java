/*
 * Builds a JSON object describing this install: app version, device model and brand, OS, locale,
 * screen size, network access, carrier and the ConfigReader and DeviceInfo identifiers, read from
 * Android system services and build constants. The version, resolution and access reads each sit
 * in their own try block, so a failure there writes "Unknown" and the other keys are still filled.
 * A missing telephony service, a JSONException or a SecurityException anywhere makes the whole
 * method return null, so callers must handle null.
 */
package com.taobao.statistic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.TimeZone;

import com.taobao.statistic.util.ConfigReader;
import com.taobao.statistic.util.ConnectionUtils;
import com.taobao.statistic.util.DeviceInfo;
import com.taobao.statistic.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class BaseParameter {

	/**
	 * Returns either null or the fully built object, which is also logged at debug level before it
	 * is returned.
	 */
	static JSONObject buildBaseParams(Context context) {
		JSONObject baseParam = new JSONObject();
		try {
			// version
			baseParam.put("version", "3.0.0");

			// phone number
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// The telephony manager is checked first because the carrier name is read from it near
			// the end.
			if (telephonyManager == null) {
				StatLogger.warn("BaseParameter",
						"localTelephonyManager is null.");
				return null;
			}
			String phoneNumber = "-";
			baseParam.put("phone_number", phoneNumber);

			String uuid = ConfigReader.getDeviceId(context);
			baseParam.put("device_id", uuid);

			String model = Build.MODEL;
			baseParam.put("device_model", model);

			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				String appVersion = packageInfo.versionName;
				int versionCode = packageInfo.versionCode;

				baseParam.put("app_version", appVersion);
				baseParam.put("version_code", versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				baseParam.put("app_version", "Unknown");
				baseParam.put("version_code", "Unknown");
			}

			baseParam.put("brand", Build.BRAND);
			baseParam.put("sdk_type", "Android");
			baseParam.put("sdk_version", "1.0.26");
			baseParam.put("os", "Android");
			baseParam.put("os_version", Build.VERSION.RELEASE);

			// country / language / timezone
			Configuration config = new Configuration();
			// The system configuration supplies the locale; if it has none, country and language
			// become "Unknown" and timezone takes the fallback of 8.
			Settings.System.getConfiguration(context.getContentResolver(), config);
			if ((config != null) && (config.locale != null)) {
				baseParam.put("country", config.locale.getCountry());
				baseParam.put("language", config.locale.toString());

				Calendar calendar = Calendar.getInstance(config.locale);

				if (calendar != null) {
					TimeZone timezone = calendar.getTimeZone();

					if (timezone != null) {
						// getRawOffset is in milliseconds, and integer division by 3600000 keeps
						// only whole hours and ignores daylight saving; for example, a raw offset
						// of 19800000 (+5:30) gives 5.
						int timezoneOffset = timezone.getRawOffset() / 3600000;

						baseParam.put("timezone", timezoneOffset);
					} else {
						baseParam.put("timezone", 8);
					}
				} else {
					baseParam.put("timezone", 8);
				}
			} else {
				baseParam.put("country", "Unknown");
				baseParam.put("language", "Unknown");
				baseParam.put("timezone", 8);
			}

			// resolution, longer side first
			try {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				display.getMetrics(displayMetrics);

				int width = displayMetrics.widthPixels;
				int height = displayMetrics.heightPixels;
				int realWidth;
				int realHeight;
				// Puts the larger dimension first so the value does not depend on rotation: both
				// 1920 wide by 1080 high and 1080 by 1920 produce "1920*1080".
				if (width > height) {
					realWidth = height;
					realHeight = width;
				} else {
					realWidth = width;
					realHeight = height;
				}

				String resolution = String.valueOf(realHeight) + "*"
						+ String.valueOf(realWidth);

				baseParam.put("resolution", resolution);
			} catch (Exception e) {
				baseParam.put("resolution", "Unknown");
			}

			// access
			try {
				// Element 0 is the access type, and element 1 is read only when element 0 equals
				// "2G/3G"; if getAccessInfo throws, access becomes "Unknown" and access_subtype is
				// left out.
				String[] connectionInfo = ConnectionUtils.getAccessInfo(context);

				baseParam.put("access", connectionInfo[0]);

				if (connectionInfo[0].equals("2G/3G"))
					baseParam.put("access_subtype", connectionInfo[1]);
				else
					baseParam.put("access_subtype", "Unknown");
			} catch (Exception e) {
				baseParam.put("access", "Unknown");
			}
			String carrier = telephonyManager.getNetworkOperatorName();
			// An empty operator name is sent as "-".
			baseParam.put("carrier", StringUtils.isEmpty(carrier) ? "-" : carrier);

			// cpu
			baseParam.put("cpu", DeviceInfo.getCpuInfo());
			// imei
			baseParam.put("imei", ConfigReader.getImei(context));
			// imsi
			baseParam.put("imsi", ConfigReader.getImsi(context));
		} catch (JSONException | SecurityException e) {
			return null;
		}

		StatLogger.debug("BaseParameter", baseParam.toString());
		return baseParam;
	}

}
