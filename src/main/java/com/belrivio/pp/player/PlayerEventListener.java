package com.belrivio.pp.player;

/**
 * Receives the events of the playback backends: 0 and 5 (done), 9 (before the fullscreen or PiP
 * layout), 10 (start failed) and 11 (pending channel, the channel as param). On a reconnect the
 * param is "PRE_REPLAY".
 */
public interface PlayerEventListener {
    /**
     * eventType is one of the codes listed above, with its param.
     */
    void notifyListener(int eventType, Object param);
}
