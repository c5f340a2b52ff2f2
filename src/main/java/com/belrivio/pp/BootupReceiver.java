package com.belrivio.pp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot broadcast (autostart) and the turn-off action ("disable_perfect_remote") that
 * StandbyService puts on its notification.
 */
public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // gap: [remote]
    }
}
