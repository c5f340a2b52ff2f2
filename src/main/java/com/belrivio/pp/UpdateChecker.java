/*
 * Downloads a small properties file describing the newest release, decides whether the user should
 * hear about it, and if so shows a dialog 30 seconds later offering to open the release link.
 * loadVersionInfo fills versionName and versionUrl, and the dialog's button callbacks read them
 * later, so checkForUpdate builds a fresh instance for each check. Three filters apply in turn:
 * the version code must exceed 5500, the release must be at least three days old, and the same
 * code is not announced again within a week. The notified code and time are saved to shared
 * preferences before the dialog is posted.
 */
package com.belrivio.pp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker {

	private static final String TAG = UpdateChecker.class.getSimpleName();

	/**
	 * When true, both buttons finish the main activity and the dialog cannot be dismissed with
	 * back.
	 */
	private boolean forceUpdate = false;
	private String versionName = null;
	private String versionUrl = null;

	public static void checkForUpdate() {
		new UpdateChecker().loadVersionInfo();
	}

	private void loadVersionInfo() {
		versionName = null;
		versionUrl = null;

		String diskVersionFile = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "ppaLastVer.info";
		String webVersionFile = "http://updates.example/files/ppaLastVer.info";
		// A failed download ends the check with no message.
		if(!FileDownloader.downloadFile(diskVersionFile, webVersionFile, 4000, 4000, 0))
			return;

		try {
			Properties versionProp = new Properties();
			// Reads the same file by name from the app files directory, where diskVersionFile was
			// written.
			try (InputStream in = MainActivity.appContext.openFileInput("ppaLastVer.info")) {
				versionProp.load(in);
			}
			// A missing or non-numeric VersionCode throws here and is logged by the catch below.
			int newVersionCode = Integer.parseInt(versionProp.getProperty("VersionCode"));
			if(newVersionCode <= 5500) // skip old version file
				return;

			long now = System.currentTimeMillis();
			// The date is fourteen digits, from year to second; a missing or malformed value
			// throws and is logged.
			Date lastVerDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(versionProp.getProperty("VersionDate"));
			// Three days is 259,200,000 ms, computed in long arithmetic.
			if(now - lastVerDate.getTime() < 3L * 24L * 60L * 60L * 1000L) // if new version is too fresh skip it
				return;

			// 604,800,000 ms still fits in an int.
			final int NOTIFY_INTERVAL = 7 * 24 * 3600 * 1000; // 1 week between repeated notifications
			int lastNotifiedVersion = MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0);
			long lastNotificationTime = MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0);
			// Example: if code 5600 was announced two days ago, it is skipped; a new code 5700 is
			// announced at once.
			if(newVersionCode == lastNotifiedVersion && (now - lastNotificationTime) < NOTIFY_INTERVAL) // notification too frequent
				return;

			versionName = versionProp.getProperty("VersionName", "");
			versionUrl = versionProp.getProperty("VersionURL");
			// The file comes over plain HTTP, so only a secure link to the update host is opened.
			if (versionUrl != null && !versionUrl.startsWith("https://updates.example/"))
				versionUrl = null;

			// The notification is recorded now, before the delayed dialog appears, so the weekly
			// limit counts from this check even if the dialog never shows.
			SharedPreferences.Editor e = MainActivity.prefs.edit();
			e.putInt("pref_key_new_version_code_notified", newVersionCode);
			e.putLong("pref_key_new_version_last_notified", now);
			e.apply();

			showUpdateDialog();
		}
		catch (IOException e) {
			Log.w(TAG, "File 'ppaLastVer.info not found'", e);
		}
		catch (Exception e) {
			Log.w(TAG, "Exception", e);
		}
	}

	private void showUpdateDialog() {
		// Posting to the main looper lets the dialog be built on the UI thread whatever thread ran
		// the check.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The program may have been left or ended during the delay.
				if (MainActivity.instance.isFinishing() || MainActivity.instance.isDestroyed())
					return;
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
				alert.setTitle(MainActivity.appContext.getString(R.string.text_update));
				alert.setMessage(
						MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\n" +
								"PP " + versionName
				);
				alert.setPositiveButton(MainActivity.appContext.getString(R.string.text_update), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// versionUrl is null when the file had no link or the link failed the
						// prefix check; then the button only closes the dialog.
						if (versionUrl != null) {
							MainActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionUrl)));
						}
						if (forceUpdate)
							MainActivity.instance.finish();
						else
							dialog.cancel();
					}
				});

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (forceUpdate)
							MainActivity.instance.finish();
						else
							dialog.cancel();
					}
				});

				if (forceUpdate)
					alert.setCancelable(false);
				alert.create().show();
			}
		}, 30000);
	}

}
