package com.belrivio.pp.remote;

import android.view.KeyEvent;

import com.belrivio.pp.MainActivity;
import com.niklabs.a.a.g;

/**
 * The listener StandbyService hands to the remote-control receiver server when it is given none.
 * It passes the remote's keys and URLs to the running player; with the player closed they are
 * dropped.
 */
public class StandbyListener implements g {

    /**
     * The service is not kept.
     */
    public StandbyListener(StandbyService service) {
    }

    /**
     * The running MainActivity, or null.
     */
    private static MainActivity running() {
        // isRunning is checked so that an instance left from a closed activity is not used.
        return MainActivity.isRunning ? MainActivity.instance : null;
    }

    /**
     * Presses and releases the key on the player screen, as a key of the device would.
     */
    @Override
    public void a(int keyCode) {
        MainActivity main = running();
        if (main == null)
            return;
        // Down and then up, so the screen sees one whole press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Plays the URL.
     */
    @Override
    public void a(String url) {
        MainActivity main = running();
        // With no activity or no player, the URL is dropped.
        if (main != null && main.player != null)
            main.player.open(url, null, 0, 0);
    }
}
