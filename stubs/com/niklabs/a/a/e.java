// Stands in for the remote-control receiver server of the outside remote-control receiver
// library (obfuscated package com.niklabs.a.a), which StandbyService starts and stops.
package com.niklabs.a.a;

import android.content.Context;
import android.os.Looper;

/**
 * The remote-control receiver server: a(Context, Looper, g) starts it, a() stops it.
 */
public class e {
    private static g listener = null;

    public static synchronized void a(Context context, Looper looper, g l) {
        listener = l;
        // gap: [remote]
    }

    public static synchronized void a() {
        listener = null;
        // gap: [remote]
    }
}
