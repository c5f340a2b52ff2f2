package com.belrivio.pp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrivio.pp.remote.StandbyService;

/**
 * Receives the boot broadcast (autostart) and the turn-off action ("disable_perfect_remote") that
 * StandbyService puts on its notification.
 */
public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is written before the service stops, so updateStandbyService at the next
        // start of MainActivity leaves the service off.
        if ("disable_perfect_remote".equals(intent.getAction())) {
            // turn the remote control off, so the next start does not start the service again
            prefs.edit().putBoolean("pref_key_enable_perfect_remote", false).apply();
            context.stopService(new Intent(context, StandbyService.class));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && prefs.getBoolean("pref_key_autostart_at_bootup", false)) {
            // A receiver has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
            // MainActivity then starts the service if its preference is on.
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
