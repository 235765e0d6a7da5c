/*
 * Offers an app update in a dialog and, when the user accepts, either opens a web page or
 * downloads an apk on a background thread behind a progress dialog, then starts the installer.
 * downLoadState and the volatile download field are the shared state. checkAppUpdate stores the
 * activity that downFile later needs, and stopDownload ends the running copy loop by clearing
 * download. A later downFile call while the state is still 1 resumes from the partial file with an
 * HTTP Range request.
 */
package com.tencent.tmgp.lqs.xy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 应用更新：提示、下载并安装新的apk */
public class UpdateManager {
	/** 0 空闲, 1 下载中（onStop暂停时也是1）, 2 已下载 */
	public static int downLoadState = 0;
	public static String UPDATE_SERVERAPKURL;
	private static Activity mActivity;
	/** The download that may go on; stopDownload clears it. */
	private static volatile Thread download;

	public static void checkAppUpdate(final Activity activity, String updateType, String versionId,
			final String updateUrl, String isUpdate, final String downloadUrl) {
		// Any isUpdate other than "1", including null, shows nothing and leaves mActivity as it
		// was.
		if (!"1".equals(isUpdate)) {
			return;
		}
		mActivity = activity;
		boolean forced = "1".equals(updateType);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.app_icon);
		builder.setTitle("版本更新");
		builder.setMessage("新版本" + versionId + "已发布，请更新后继续游戏。");
		// updateType "1" makes the update forced: the dialog cannot be cancelled and gets no
		// negative button.
		builder.setCancelable(!forced);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A null or empty downloadUrl falls back to opening updateUrl with an ACTION_VIEW
				// intent instead of downloading.
				if (downloadUrl != null && downloadUrl.length() > 0) {
					UPDATE_SERVERAPKURL = downloadUrl;
					downFile(downloadUrl);
				} else {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
				}
			}
		});
		if (!forced) {
			builder.setNegativeButton("以后再说", null);
		}
		builder.create().show();
	}

	/** 下载apk；downLoadState为1时（被stopDownload暂停）续传 */
	public static void downFile(final String url) {
		final File file = new File(mActivity.getExternalFilesDir(null), "update.apk");
		// resume is read before the state is set to 1, so only a download left at 1 by an earlier,
		// stopped run continues the existing file.
		final boolean resume = downLoadState == 1;
		downLoadState = 1;
		final ProgressDialog progress = new ProgressDialog(mActivity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setTitle("正在下载");
		progress.setCancelable(false);
		progress.show();
		download = new Thread() {
			public void run() {
				try {
					long done = resume ? file.length() : 0;
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (resume) {
						conn.setRequestProperty("Range", "bytes=" + done + "-");
					}
					// Only a 206 answer appends. Any other success status rewrites the file from
					// byte 0, and done is reset so the progress matches.
					boolean append = conn.getResponseCode() == 206;
					if (!append) {
						done = 0;
					}
					// Example: 40000 bytes kept and a 206 body of 160000 give a total of 200000,
					// so after 1000 more bytes percent is 41000*100/200000 = 20.
					long total = done + conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					byte[] buffer = new byte[8192];
					int n;
					// The loop ends once stopDownload or a newer downFile replaces download, and
					// the bytes written so far stay in the file.
					while (download == this && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						final int percent = (int) (done * 100 / total);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								progress.setProgress(percent);
							}
						});
					}
					out.close();
					in.close();
					conn.disconnect();
					// After a pause complete is false, so the dialog closes but downLoadState
					// stays 1, ready for resuming.
					final boolean complete = download == this;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							progress.dismiss();
							if (complete) {
								downLoadState = 2;
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mActivity.startActivity(intent);
							}
						}
					});
				} catch (IOException e) {
					// An IOException, such as getInputStream failing on an error status, resets
					// the state to 0, so the next try starts a fresh file.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							downLoadState = 0;
							progress.dismiss();
							Toast.makeText(mActivity, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		download.start();
	}

	/** 暂停下载：保留文件和downLoadState，onStart一秒后续传 */
	public static void stopDownload() {
		// This only clears the field; the thread notices at its next loop check, after its current
		// read returns.
		download = null;
	}
}
