package com.belrivio.pp.osd;

/**
 * Told by the info bar when its display mode changes.
 */
public interface StatusIndicator {
    /** vis: -1 the bar is hidden, 0 it is shown. */
    void onModeChanged(int mode, int vis);
}
