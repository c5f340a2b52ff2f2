// Stands in for the listener type of the outside remote-control receiver library (obfuscated
// package com.niklabs.a.a), which StandbyService imports and StandbyListener implements.
package com.niklabs.a.a;

/**
 * Listener of the remote-control receiver server.
 */
public interface g {
    // gap: [remote]
}
