package com.belrivio.pp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrivio.pp.player.PlaybackController;

/**
 * The launcher activity. With no account stored it opens the login screen; otherwise it hosts the
 * player screen.
 */
public class MainActivity extends Activity {
    public static SharedPreferences prefs = null;
    /** The application context; DecoderChooser's static initialiser reads it. */
    public static Context appContext = null;
    public static MainActivity instance = null;
    /** True from onCreate until onDestroy. */
    public static boolean isRunning = false;
    /** The billing stand-in answers unpaid, so this stays false. */
    public static boolean fullVersionUnlocked = false;
    public static boolean isFireTv = false;
    public static boolean isAndroidTv = false;

    /** The one playback controller of the program; null until the player screen opens. */
    public PlaybackController player = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        isRunning = true;
        PackageManager pm = getPackageManager();
        isFireTv = pm.hasSystemFeature("amazon.hardware.fire_tv");
        isAndroidTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        String accountType = getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getString("account_type", "");
        if (accountType.length() == 0) {
            startActivity(new Intent(this, InfaLoginActivity.class)); // gap: [account]
            return;
        }
        player = new PlaybackController();
        // gap: [start]
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public boolean hasReadStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasWriteStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True when granted; otherwise asks the user for it and returns false.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[] { permission }, 1);
        return false;
    }

    /**
     * Stand-in: no consent form is shown.
     */
    public void checkConsent() {
    }

    /**
     * Stand-in: no ads are shown.
     */
    public void updateAds() {
    }

    /**
     * Ends the player screen and starts again: with null after a reset to defaults, or with the
     * chosen backup file to restore.
     */
    public void finishWithPlaylist(String path) {
        // gap: [start]
    }

    /**
     * The billing stand-in answers unpaid, so the full version stays locked.
     */
    public void purchaseFullVersion() {
        // gap: [start]
    }

    /**
     * True when the app may change the volume in do-not-disturb mode (always before Android 6).
     */
    public boolean checkNotificationPolicy() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    /**
     * Sets or clears a key modifier; GroupSelectMenu sets 2 while its text input is open.
     */
    public void setKeyModifier(int modifier, boolean on) {
        // gap: [start]
    }
}
