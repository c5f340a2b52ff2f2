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
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.database.AppDatabase;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.remote.StandbyService;
import com.belrivio.pp.settings.SettingsBackup;
import com.belrivio.pp.settings.SettingsFragment;

import ads.Ads;
import billing.Billing;

/**
 * The launcher activity. With no account stored it opens the login screen; otherwise it hosts the
 * player screen.
 */
public class MainActivity extends Activity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /** Tag of the settings fragment while it is shown over the player. */
    static final String SETTINGS_TAG = "settings";

    public static SharedPreferences prefs = null;
    /** The application context; DecoderChooser's static initialiser reads it. */
    public static Context appContext = null;
    public static MainActivity instance = null;
    /** True from onCreate until onDestroy. */
    public static boolean isRunning = false;
    /** True once the full version is bought; the purchase state comes from billing. */
    public static boolean fullVersionUnlocked = false;
    public static boolean isFireTv = false;
    public static boolean isAndroidTv = false;

    /** The one playback controller of the program; null until the player screen opens. */
    public PlaybackController player = null;
    /** The OSD over the video; null without the player screen. */
    public PlayerOverlayView overlay = null;
    /** The thread that loads the playlists and the EPG; null without the player screen. */
    public PlaylistUpdater updater = null;

    /** Key modifiers that are set (GroupSelectMenu sets 2); keys skip the overlay while any is set. */
    private int keyModifiers = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance, appContext and prefs are set first: the overlay and other classes read them
        // through the static fields.
        instance = this;
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        isRunning = true;
        PackageManager pm = getPackageManager();
        isFireTv = pm.hasSystemFeature("amazon.hardware.fire_tv");
        isAndroidTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Read once per start; purchaseFullVersion updates it afterwards.
        fullVersionUnlocked = Billing.isPurchased();

        String accountType = getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getString("account_type", "");
        // An empty "account_type" means no login yet, or one cleared by restartWithBackup. The
        // return leaves player, overlay and updater null, which onDestroy and the key handlers
        // check for.
        if (accountType.length() == 0) {
            startActivity(new Intent(this, InfaLoginActivity.class));
            finish();
            return;
        }
        // The player is created before the overlay, because the overlay's constructor reads
        // MainActivity.instance.player.
        player = new PlaybackController();
        SurfaceView surface = new SurfaceView(this);
        overlay = new PlayerOverlayView(this);
        FrameLayout root = new FrameLayout(this);
        // The surface is added first, so the overlay is drawn over the video.
        root.addView(surface);
        root.addView(overlay);
        setContentView(root);
        player.setSurface(surface);
        player.setRenderer(overlay);
        // A recreated activity shows the saved list first and leaves the downloads to a later pass.
        updater = new PlaylistUpdater(overlay, savedInstanceState != null);
        updater.start();
        // The service follows its preference at every start.
        updateStandbyService();
    }

    @Override
    protected void onDestroy() {
        // dispose(false) keeps the playlist and EPG databases; only restartWithBackup passes true
        // to delete them.
        isRunning = false;
        if (updater != null)
            updater.dispose(false);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes the settings. Other keys go to the overlay unless the settings are shown or a key
     * modifier is set; what it leaves (e.g. back with nothing open) takes the usual way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the settings are shown, every key but back goes the usual way, to the fragment;
        // back is taken here to pop it.
        if (overlay != null && overlay.isSettingsOpen()) {
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return super.onKeyDown(keyCode, event);
            onBackPressed();
            return true;
        }
        // A set modifier (2 while a dialog of the overlay is open) keeps keys from moving the
        // windows behind it.
        if (overlay != null && keyModifiers == 0 && overlay.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back takes the settings away; otherwise the activity ends as usual.
     */
    @Override
    public void onBackPressed() {
        if (overlay != null && overlay.isSettingsOpen())
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * Shows the settings over the player; back takes them away and the fragment reports its changes
     * to the updater.
     */
    public void showSettings() {
        // Without this check each call would stack another fragment with the same tag.
        if (overlay.isSettingsOpen())
            return;
        SettingsFragment fragment = new SettingsFragment();
        fragment.setCallback(updater);
        // addToBackStack is what lets popBackStack in onBackPressed remove it. It is added to
        // android.R.id.content, over the player's FrameLayout.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment, SETTINGS_TAG).addToBackStack(null).commit();
    }

    /**
     * Runs the remote-control service while pref_key_enable_perfect_remote is on, and stops it
     * otherwise.
     */
    void updateStandbyService() {
        Intent intent = new Intent(this, StandbyService.class);
        // From Android 8 a background start needs startForegroundService, and the service must
        // then call startForeground within a few seconds.
        if (!prefs.getBoolean("pref_key_enable_perfect_remote", false))
            stopService(intent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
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
        // Below API 23 permissions are granted at install. The answer is not awaited: the caller
        // gets false and the user must choose the action again after granting.
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[] { permission }, 1);
        return false;
    }

    /**
     * Asks for the user's consent where the ads library needs it.
     */
    public void checkConsent() {
        Ads.requestConsent(this);
    }

    public void updateAds() {
        Ads.update(this);
    }

    /**
     * Ends the player screen and starts again: with null after a reset to defaults, or with the
     * chosen backup file to restore.
     */
    public void restartWithBackup(String path) {
        // The updater goes first: it closes the stores that the restore opens, and with null it
        // deletes the playlist and EPG databases as it stops.
        updater.dispose(path == null);
        try {
            // Waits for the updater thread to end, so the databases it holds are closed before the
            // restore or the reset. An interrupt is only logged and the restart goes on.
            updater.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        updater = null;
        if (path == null) {
            // A reset clears both preference files and the stored account, so the new start finds
            // no "account_type".
            prefs.edit().clear().commit();
            InfaLoginActivity.infaClearLoginPref(this);
            AppDatabase accounts = new AppDatabase(this);
            accounts.infaLogout(-1);
            accounts.close();
        } else
            Toast.makeText(appContext, new SettingsBackup().restoreBackup(path) ? R.string.text_success : R.string.text_failure, Toast.LENGTH_SHORT).show();
        // Without an account the new start opens the login screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Buys the full version through billing: the purchase state that billing answers unlocks the
     * full version or leaves it locked.
     */
    public void purchaseFullVersion() {
        // Billing's answer overwrites the flag either way.
        fullVersionUnlocked = Billing.purchase();
        SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag(SETTINGS_TAG);
        // The settings fragment is told only while it is shown.
        if (fullVersionUnlocked && settings != null)
            settings.onFullVersionUnlocked();
        else if (!fullVersionUnlocked)
            Toast.makeText(appContext, R.string.text_purchase_not_completed, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the app may change the volume in do-not-disturb mode (always before Android 6).
     */
    public boolean checkNotificationPolicy() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as no access.
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    /**
     * Sets or clears a key modifier; GroupSelectMenu sets 2 while its text input is open.
     */
    public void setKeyModifier(int modifier, boolean on) {
        // Bit flags, e.g. keyModifiers 0 becomes 2 with (2, true) and 0 again with (2, false);
        // other bits are kept.
        keyModifiers = on ? keyModifiers | modifier : keyModifiers & ~modifier;
    }
}
