// Stand-in for the sign-in platform (MSDK), not rebuilt here: it signs in at once as a local account with an
// open id and tokens that it makes up, keeps that one login record, and logs each call.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.msdk.consts.EPlatform;

import java.util.UUID;

public class WGPlatform {
	private static final String TAG = "WGPlatform";
	/** The flag of the next logins: 0 (success) unless a test sets another, such as 1004, 2000, 2007 or 2008. */
	public static int loginFlag = 0;
	private static Activity activity;
	private static WGPlatformObserver observer;
	private static LoginRet record;

	public static void Initialized(Activity a, MsdkBaseInfo info) {
		activity = a;
		Log.i(TAG, "Initialized qq " + info.qqAppId + " wx " + info.wxAppId + " offer " + info.offerId);
	}

	public static boolean IsDifferentActivity(Activity a) {
		return activity != null && activity != a && !activity.isFinishing();
	}

	public static void WGSetObserver(WGPlatformObserver o) {
		observer = o;
	}

	public static void handleCallback(Intent intent) {
		Log.i(TAG, "handleCallback " + intent);
	}

	public static void WGLogin(EPlatform platform) {
		String id = UUID.randomUUID().toString().replace("-", "");
		LoginRet ret = new LoginRet();
		ret.platform = platform.ordinal();
		ret.flag = loginFlag;
		ret.open_id = id.substring(0, 16);
		ret.pf = platform == EPlatform.ePlatform_QQ ? "qq_m" : "wechat_m";
		ret.pf_key = "pfkey" + id.substring(16);
		if (platform == EPlatform.ePlatform_QQ) {
			ret.token.add(new TokenRet(1, "qqaccess" + id));
			ret.token.add(new TokenRet(2, "qqpay" + id));
		} else {
			ret.token.add(new TokenRet(3, "wxaccess" + id));
		}
		record = ret;
		Log.i(TAG, "WGLogin " + platform + " flag " + ret.flag + " open id " + ret.open_id);
		if (observer != null) {
			observer.OnLoginNotify(ret);
		}
	}

	public static int WGGetLoginRecord(LoginRet ret) {
		if (record == null) {
			return EPlatform.ePlatform_None.ordinal();
		}
		ret.platform = record.platform;
		ret.flag = record.flag;
		ret.open_id = record.open_id;
		ret.pf = record.pf;
		ret.pf_key = record.pf_key;
		ret.token.addAll(record.token);
		return record.platform;
	}

	public static void WGLogout() {
		record = null;
		Log.i(TAG, "WGLogout");
	}

	public static void WGRefreshWXToken() {
		Log.i(TAG, "WGRefreshWXToken");
	}
}
