/*
 * Robolectric tests that drive MainActivity's U3D entry points and check the results through the
 * log lines written by WGPlatform, UnipayPlugAPI and UnityPlayer, the login record WGPlatform
 * keeps, and the dialogs and toasts shown. Each test starts from a logged-out WGPlatform with
 * login flag 0 and a fresh activity that has had U3DSDKInit. sent reads back what was passed to
 * UnitySendMessage, and record copies the current login. The static helpers are also used by
 * UpdateManagerTest.
 */
package com.tencent.tmgp.lqs.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// WGPlatform keeps its login record and flag in static fields, so they are reset before
		// each activity is built; otherwise a login from an earlier test would carry over.
		WGPlatform.WGLogout();
		WGPlatform.loginFlag = 0;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Every test begins after U3DSDKInit, whose log lines and init callback
		// initSetsUpThePlatformAndSendsDeviceAndPackageInfo checks.
		activity.U3DSDKInit();
	}

	@After
	public void tearDown() {
		activity.finish();
	}

	/** What the stand-in with this tag logged, a line each. */
	static String logged(String tag) {
		// Joins each message logged under the tag during this test, each followed by a newline, so
		// tests can match exact call sequences such as "WGLogout\nWGLogin ePlatform_QQ".
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	/** The last message that Unity's TencentPlatform got through this callback, or null. */
	static String sent(String callback) {
		String message = null;
		String head = "TencentPlatform." + callback + "(";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// Strips the "TencentPlatform.<callback>(" prefix and the closing parenthesis. A later
			// match overwrites an earlier one, so the last call wins. Example:
			// "TencentPlatform.U3D_logoutCallBack(1,注销成功)" gives "1,注销成功".
			if (item.msg.startsWith(head)) {
				message = item.msg.substring(head.length(), item.msg.length() - 1);
			}
		}
		return message;
	}

	static LoginRet record() {
		LoginRet ret = new LoginRet();
		// With nobody logged in, WGGetLoginRecord leaves ret untouched, so open_id stays null;
		// several tests rely on that.
		WGPlatform.WGGetLoginRecord(ret);
		return ret;
	}

	static String token(LoginRet ret, int type) {
		// Types 1 and 2 come from a QQ login and 3 from a Weixin login; null means this login has
		// no token of that type.
		for (TokenRet tk : ret.token) {
			if (tk.type == type) {
				return tk.value;
			}
		}
		return null;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The dialog's button handler runs the listener through the main looper, so idling it here
		// makes the click's effects visible right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startEndsAnotherInstanceOfTheInitialisedGame() {
		assertFalse(activity.isFinishing());
		// A second MainActivity built while the first is alive is expected to finish itself at
		// once.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
	}

	@Test
	public void payServiceIsBoundFromStartToStop() {
		activity.U3DSDKLogin("android_qq");
		// Stopping the activity must unbind the pay service. After that a pay request logs no
		// SaveGameCoinsWithNum, since UnipayPlugAPI throws before logging while unbound.
		controller.pause().stop();
		assertEquals("bindUnipayService\nunbindUnipayService\n", logged("UnipayPlugAPI"));
		activity.U3DSDKPay("6", "s1", "r1", "x");
		assertFalse(logged("UnipayPlugAPI").contains("SaveGameCoinsWithNum"));
	}

	@Test
	public void initSetsUpThePlatformAndSendsDeviceAndPackageInfo() {
		assertTrue(logged("WGPlatform").startsWith("WGLogout\nInitialized qq YOUR_QQ_APP_ID wx YOUR_WX_APP_ID"
				+ " offer YOUR_QQ_APP_ID\nhandleCallback Intent { "));
		// Expected comma-joined fields: status, message, a literal null, package name, version
		// name, "android", model, release and MAC.
		assertEquals("1,初始化完成,null,com.tencent.tmgp.lqs.xy,1.0,android," + Build.MODEL + ","
				+ Build.VERSION.RELEASE + ",02:00:00:00:00:00", sent("U3D_initCallBack"));
	}

	@Test
	public void qqLoginSendsOpenIdAndAccessToken() {
		activity.U3DSDKLogin("android_qq");
		LoginRet qq = record();
		assertEquals(EPlatform.ePlatform_QQ.ordinal(), qq.platform);
		// The login callback joins status, message, login type, open id and the type-1 token; for
		// Weixin the type-3 token is used instead.
		assertEquals("1,登录成功,android_qq," + qq.open_id + "," + token(qq, 1), sent("U3D_loginCallBack"));
	}

	@Test
	public void weixinLoginSendsItsTokenAndMissingClientsShowAToast() {
		activity.U3DSDKLogin("android_weixin");
		LoginRet wx = record();
		assertEquals("1,登录成功,android_weixin," + wx.open_id + "," + token(wx, 3), sent("U3D_loginCallBack"));
		// Flags 1004 and 2000 are expected to give the install-the-client toasts for QQ and
		// Weixin. The last assertion shows these logins sent no new login callback.
		WGPlatform.loginFlag = 1004;
		WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
		assertEquals("您没有安装QQ客户端，请下载最新版QQ，谢谢！", ShadowToast.getTextOfLatestToast());
		WGPlatform.loginFlag = 2000;
		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		assertEquals("您没有安装微信客户端，请下载最新版微信，谢谢！", ShadowToast.getTextOfLatestToast());
		assertEquals("1,登录成功,android_weixin," + wx.open_id + "," + token(wx, 3), sent("U3D_loginCallBack"));
	}

	@Test
	public void switchingPlatformAsksFirst() {
		activity.U3DSDKLogin("android_weixin");
		activity.U3DSDKLogin("android_qq");
		// Asking for QQ while signed in with Weixin shows a dialog. The positive button keeps the
		// Weixin login. The negative one logs out and logs in to QQ, as the WGLogout then WGLogin
		// log lines show.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(EPlatform.ePlatform_Weixin.ordinal(), record().platform);
		activity.U3DSDKLogin("android_qq");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("QQ登陆", shadowOf(dialog).getTitle());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(EPlatform.ePlatform_QQ.ordinal(), record().platform);
		assertTrue(logged("WGPlatform").contains("WGLogout\nWGLogin ePlatform_QQ"));
		activity.U3DSDKLogin("android_weixin");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(EPlatform.ePlatform_Weixin.ordinal(), record().platform);
	}

	@Test
	public void unknownLoginTypeDoesNothing() {
		activity.U3DSDKLogin("android_guest");
		assertNull(record().open_id);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newIntentIsHandedToThePlatform() {
		controller.newIntent(new Intent("com.tencent.wakeup"));
		assertTrue(logged("WGPlatform").contains("handleCallback Intent { act=com.tencent.wakeup"));
	}

	@Test
	public void qqPayAsksForTenCoinsAYuanAndReportsAPaidResult() throws Exception {
		activity.U3DSDKLogin("android_qq");
		activity.U3DSDKPay("6", "s1", "r1", "x");
		LoginRet qq = record();
		// Expected request: 6 becomes 60 coins (ten per unit), the type-2 pay token is the key,
		// the session pair is openid/kp_actoken, and s1 is the zone.
		assertTrue(logged("UnipayPlugAPI").contains("SaveGameCoinsWithNum offer YOUR_QQ_APP_ID user " + qq.open_id
				+ " key " + token(qq, 2) + " session openid/kp_actoken zone s1 pf " + qq.pf + " " + qq.pf_key
				+ " common coins 60 picture "));
		// UnipayPlugAPI always answers with code -1, so no pay callback is sent yet. A code-0
		// result handed to the activity's callback is what sends 充值成功 with both QQ tokens and the
		// zone.
		assertNull(sent("U3D_payCallBack"));
		activity.unipayStubCallBack.UnipayCallBack(0, 0, 0, 0, 60, "", "");
		assertEquals("1,充值成功," + qq.open_id + "," + token(qq, 1) + "," + token(qq, 2) + "," + qq.pf + ","
				+ qq.pf_key + ",s1", sent("U3D_payCallBack"));
	}

	@Test
	public void weixinPayUsesItsAccessTokenAndSession() throws Exception {
		activity.U3DSDKLogin("android_weixin");
		activity.U3DSDKPay("1", "s3", "r1", "x");
		LoginRet wx = record();
		// For Weixin the key is the type-3 token and the session pair is hy_gameid/wc_actoken. The
		// pay-token slot of the callback is empty, which gives ",,".
		assertTrue(logged("UnipayPlugAPI").contains(" user " + wx.open_id + " key " + token(wx, 3)
				+ " session hy_gameid/wc_actoken zone s3 pf " + wx.pf + " " + wx.pf_key + " common coins 10 "));
		activity.unipayStubCallBack.UnipayCallBack(0, 0, 0, 0, 10, "", "");
		assertEquals("1,充值成功," + wx.open_id + "," + token(wx, 3) + ",," + wx.pf + "," + wx.pf_key + ",s3",
				sent("U3D_payCallBack"));
	}

	@Test
	public void payWithoutLoginStartsNothing() {
		activity.U3DSDKPay("6", "s1", "r1", "x");
		assertFalse(logged("UnipayPlugAPI").contains("SaveGameCoinsWithNum"));
	}

	@Test
	public void expiredLoginLogsInAgainOrRefreshesTheWeixinToken() throws Exception {
		activity.U3DSDKLogin("android_qq");
		// Code -2 after a QQ login makes a fresh QQ login with flag 0. After a flag-2007 Weixin
		// login it asks for a token refresh instead. UnipayNeedLogin after a flag-2008 login logs
		// in to Weixin again.
		activity.unipayStubCallBack.UnipayCallBack(-2, 0, 0, 0, 0, "", "");
		assertTrue(logged("WGPlatform").endsWith("WGLogin ePlatform_QQ flag 0 open id " + record().open_id + "\n"));
		WGPlatform.loginFlag = 2007;
		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		activity.unipayStubCallBack.UnipayCallBack(-2, 0, 0, 0, 0, "", "");
		assertTrue(logged("WGPlatform").endsWith("WGRefreshWXToken\n"));
		WGPlatform.loginFlag = 2008;
		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		activity.unipayStubCallBack.UnipayNeedLogin();
		assertTrue(logged("WGPlatform").endsWith("WGLogin ePlatform_Weixin flag 2008 open id " + record().open_id + "\n"));
	}

	@Test
	public void extraFunctionSendsThePayInfoForTheNewServer() {
		activity.U3DSDKLogin("android_qq");
		// The extra function resends the pay callback for the current login with the given zone,
		// s2 here.
		activity.U3DSDKExtraFuntion("s2");
		LoginRet qq = record();
		assertEquals("1,充值成功," + qq.open_id + "," + token(qq, 1) + "," + token(qq, 2) + "," + qq.pf + ","
				+ qq.pf_key + ",s2", sent("U3D_payCallBack"));
	}

	@Test
	public void logoutClearsTheLoginAndTellsUnity() {
		activity.U3DSDKLogin("android_qq");
		activity.U3DSDKLogout();
		assertNull(record().open_id);
		assertEquals("1,注销成功", sent("U3D_logoutCallBack"));
	}

	@Test
	public void centreDoesNothing() {
		activity.U3DSDKCenter();
		// The single UnityPlayer line is the init callback from setUp, so U3DSDKCenter sent
		// nothing more.
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitAsksAndPlayOnClosesTheDialog() {
		activity.U3DSDKExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("主人别走", shadowOf(dialog).getTitle());
		assertEquals("残忍拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The positive button is the stay-and-play choice; it only closes the dialog.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}
}
