/*
 * Static helpers that read package, device and network identity values through the Activity held
 * in mainActivity and return them as plain strings or string pairs. mainActivity must be set
 * before any method other than getDeviceInfo is called, because the others dereference it.
 */
package com.tencent.tmgp.lqs.xy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/** 设备、包的信息（用于U3D） */
public class DeviceInfoManager {
	public static Activity mainActivity;

	/** {包名, 版本名} */
	public static String[] getPackageInfo() {
		try {
			PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
			return new String[] { info.packageName, info.versionName };
		} catch (NameNotFoundException e) {
			// If the package manager cannot find this package, the name still comes from the
			// activity and the version is an empty string.
			return new String[] { mainActivity.getPackageName(), "" };
		}
	}

	/** {机型, 系统版本} */
	public static String[] getDeviceInfo() {
		return new String[] { Build.MODEL, Build.VERSION.RELEASE };
	}

	public static String getDeviceUdid() {
		return Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMacid() {
		WifiManager wifi = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
