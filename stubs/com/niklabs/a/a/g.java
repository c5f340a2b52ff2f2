// Stands in for the listener type of the outside remote-control receiver library (obfuscated
// package com.niklabs.a.a), which StandbyService imports and StandbyListener implements.
package com.niklabs.a.a;

/**
 * Listener of the remote-control receiver server; called on the looper the server was given.
 */
public interface g {

    /**
     * A key pressed on the remote (an android.view.KeyEvent key code).
     */
    void a(int keyCode);

    /**
     * A URL the remote asks to play.
     */
    void a(String url);
}
