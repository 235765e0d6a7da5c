package com.tencent.tmgp.lqs.xy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: Android (Robolectric) starts MainActivity, and this does the game's part, calling its U3D methods
 * as given in -Dcalls, e.g. "U3DSDKInit;U3DSDKLogin android_qq;U3DSDKPay 6 s1 r1 x" (a method name and its
 * string arguments each). It prints what the stand-ins logged, the dialogs shown and the Toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int logs = 0;
		AlertDialog shown = null;
		for (String call : System.getProperty("calls", "U3DSDKInit").split(";")) {
			String[] words = call.trim().split(" +");
			Class<?>[] types = new Class<?>[words.length - 1];
			Arrays.fill(types, String.class);
			System.out.println("> " + call.trim());
			MainActivity.class.getMethod(words[0], types).invoke(activity, (Object[]) Arrays.copyOfRange(words, 1, words.length));
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
				if (item.tag.matches("UnityPlayer|WGPlatform|UnipayPlugAPI")) {
					System.out.println(item.tag + ": " + item.msg);
				}
			}
			logs = ShadowLog.getLogs().size();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != shown && dialog.isShowing()) {
				shown = dialog;
				ShadowAlertDialog shadow = shadowOf(dialog);
				System.out.print("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
					Button button = dialog.getButton(which);
					System.out.print(button.getVisibility() == Button.VISIBLE ? " [" + button.getText() + "]" : "");
				}
				System.out.println();
			}
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
		}
	}
}
